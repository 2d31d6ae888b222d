package fm.icelink;

import fm.Dynamic;

/**
 * The arguments of stopping a signal provider.
 */
public class StopArgs extends Dynamic
{
}
