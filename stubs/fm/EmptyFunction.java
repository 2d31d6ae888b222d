// Stand-in for the outside fm core library: a function of no argument.
package fm;

public interface EmptyFunction<R>
{
	R invoke();
}
