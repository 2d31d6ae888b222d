// Stand-in for the outside fm core library: a function of one argument.
package fm;

public interface SingleFunction<T, R>
{
	R invoke(T p);
}
