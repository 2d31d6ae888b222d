// Stand-in for the outside fm core library: an action taking one argument.
package fm;

public interface SingleAction<T>
{
	void invoke(T p);
}
