// Stand-in for the messaging library's backoff arguments, handed to the retry backoff before a new connect.
package fm.websync;

import fm.Dynamic;

public class BackoffArgs extends Dynamic
{
}
