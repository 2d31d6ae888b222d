// Stand-in for the outside fm core library: an action taking two arguments.
package fm;

public interface DoubleAction<T1, T2>
{
	void invoke(T1 p1, T2 p2);
}
