// Stand-in for the outside fm core library: joins handlers into one and splits them again.
package fm;

import java.util.ArrayList;

public class Delegate
{
	private static class MultiSingleAction<T> implements SingleAction<T>
	{
		private final ArrayList<SingleAction<T>> _actions;

		public MultiSingleAction(ArrayList<SingleAction<T>> actions)
		{
			_actions = actions;
		}

		public void invoke(T p)
		{
			for (SingleAction<T> action : _actions)
			{
				action.invoke(p);
			}
		}
	}

	private static class MultiEmptyAction implements EmptyAction
	{
		private final ArrayList<EmptyAction> _actions;

		public MultiEmptyAction(ArrayList<EmptyAction> actions)
		{
			_actions = actions;
		}

		public void invoke()
		{
			for (EmptyAction action : _actions)
			{
				action.invoke();
			}
		}
	}

	private static <T> ArrayList<SingleAction<T>> flatten(SingleAction<T> action)
	{
		ArrayList<SingleAction<T>> list = new ArrayList<SingleAction<T>>();
		if (action instanceof MultiSingleAction)
		{
			list.addAll(((MultiSingleAction<T>)action)._actions);
		}
		else if (action != null)
		{
			list.add(action);
		}
		return list;
	}

	private static ArrayList<EmptyAction> flatten(EmptyAction action)
	{
		ArrayList<EmptyAction> list = new ArrayList<EmptyAction>();
		if (action instanceof MultiEmptyAction)
		{
			list.addAll(((MultiEmptyAction)action)._actions);
		}
		else if (action != null)
		{
			list.add(action);
		}
		return list;
	}

	private static <T> SingleAction<T> join(ArrayList<SingleAction<T>> list)
	{
		if (list.isEmpty())
		{
			return null;
		}
		return (list.size() == 1) ? list.get(0) : new MultiSingleAction<T>(list);
	}

	private static EmptyAction joinEmpty(ArrayList<EmptyAction> list)
	{
		if (list.isEmpty())
		{
			return null;
		}
		return (list.size() == 1) ? list.get(0) : new MultiEmptyAction(list);
	}

	public static <T> SingleAction<T> combine(SingleAction<T> first, SingleAction<T> second)
	{
		ArrayList<SingleAction<T>> list = flatten(first);
		list.addAll(flatten(second));
		return join(list);
	}

	public static EmptyAction combine(EmptyAction first, EmptyAction second)
	{
		ArrayList<EmptyAction> list = flatten(first);
		list.addAll(flatten(second));
		return joinEmpty(list);
	}

	// Removes the last occurrence of each handler of the second from the first.
	public static <T> SingleAction<T> remove(SingleAction<T> source, SingleAction<T> value)
	{
		ArrayList<SingleAction<T>> list = flatten(source);
		for (SingleAction<T> action : flatten(value))
		{
			int index = list.lastIndexOf(action);
			if (index >= 0)
			{
				list.remove(index);
			}
		}
		return join(list);
	}

	public static EmptyAction remove(EmptyAction source, EmptyAction value)
	{
		ArrayList<EmptyAction> list = flatten(source);
		for (EmptyAction action : flatten(value))
		{
			int index = list.lastIndexOf(action);
			if (index >= 0)
			{
				list.remove(index);
			}
		}
		return joinEmpty(list);
	}
}
