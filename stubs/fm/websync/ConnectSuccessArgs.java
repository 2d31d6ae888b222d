// Stand-in for the messaging library's connect success arguments.
package fm.websync;

import fm.Dynamic;

public class ConnectSuccessArgs extends Dynamic
{
}
