// Stand-in for the outside fm core library: log levels, lowest first.
package fm;

public enum LogLevel
{
	Debug,
	Info,
	Warn,
	Error,
	Fatal,
	None
}
