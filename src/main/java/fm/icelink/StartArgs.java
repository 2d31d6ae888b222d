package fm.icelink;

import fm.Dynamic;

/**
 * The arguments of starting a signal provider.
 */
public class StartArgs extends Dynamic
{
}
