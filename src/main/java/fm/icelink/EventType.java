package fm.icelink;

/**
 * The server events, raised before a request is processed (and can be cancelled) and after it.
 */
public enum EventType
{
	BeforeBinding,
	AfterBinding,
	BeforeAllocate,
	AfterAllocate,
	BeforeRefresh,
	AfterRefresh,
	BeforeCreatePermission,
	AfterCreatePermission,
	BeforeSend,
	AfterSend,
	BeforeReceive,
	AfterReceive,
	BeforeConnect,
	AfterConnect,
	BeforeConnectionBind,
	AfterConnectionBind
}
