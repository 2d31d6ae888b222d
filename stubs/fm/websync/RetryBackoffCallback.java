// Stand-in for the messaging library's retry backoff: how many milliseconds to wait before connecting again.
package fm.websync;

public interface RetryBackoffCallback
{
	int invoke(BackoffArgs e);
}
