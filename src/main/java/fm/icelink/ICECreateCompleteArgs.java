/*
 * An empty subclass of fm.Dynamic that adds no fields or methods.
 */
package fm.icelink;

class ICECreateCompleteArgs extends fm.Dynamic
{
}
