// Stand-in for the messaging library's subscribe success arguments; the clients already on the
// channel are reached through fm.websync.subscribers.SubscribeSuccessArgsExtensions.
package fm.websync;

import fm.Dynamic;

public class SubscribeSuccessArgs extends Dynamic
{
}
