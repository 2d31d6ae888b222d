/*
 * Carries the agent's role, controlling or controlled, to initialization handlers.
 */
package fm.icelink;

class ICEAgentInitArgs extends fm.Dynamic
{
	private ICEAgentRole _role;
	public ICEAgentRole getRole()
	{
		return _role;
	}
	void setRole(ICEAgentRole value)
	{
		_role = value;
	}
}
