// Stand-in for the messaging library's stream failure arguments: the connection to the server was lost.
package fm.websync;

import fm.Dynamic;

public class StreamFailureArgs extends Dynamic
{
}
