/*
 * Argument to the completion callback of offer or answer creation, adding nothing to LinkArgs.
 */
package fm.icelink;

public class CreateCompleteArgs extends LinkArgs
{
}
