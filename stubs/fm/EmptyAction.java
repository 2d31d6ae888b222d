// Stand-in for the outside fm core library: an action taking no argument.
package fm;

public interface EmptyAction
{
	void invoke();
}
