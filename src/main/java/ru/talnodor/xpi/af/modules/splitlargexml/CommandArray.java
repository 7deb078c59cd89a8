/*
 * Records an ordered list of commands of some enum type together with their string arguments, and
 * callers read both public lists directly. While the array is inactive, every put call leaves both
 * lists unchanged.
 */
package ru.talnodor.xpi.af.modules.splitlargexml;

import java.util.ArrayList;

public class CommandArray<EnumType>
{
	/**
	 * New arrays start recording straight away; setActive(false) pauses recording without clearing
	 * what was already stored.
	 */
	boolean active = true;
	public ArrayList<EnumType> methods = new ArrayList<EnumType>();
	/**
	 * Arguments of all commands go into one flat list in call order, and how many belong to each
	 * command is not stored, so a reader must know it from the command itself; e.g. put(A, "x",
	 * "y") then put(B) leaves methods [A, B] and params [x, y].
	 */
	public ArrayList<String> 	params 		= new ArrayList<String>();  

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public void put(EnumType method)
	{
		if (active) {
			methods.add(method);
		}
	}

	public void put(EnumType method, String param1) {
		if (active) {
			methods.add(method);
			params.add(param1);
		}
	}
	public void put(EnumType method, String param1, String param2) {
		if (active) {
			methods.add(method);
			params.add(param1);
			params.add(param2);
		}
	}
	public void put(EnumType method, String param1, String param2, String param3) {
		if (active) {
			methods.add(method);
			params.add(param1);
			params.add(param2);
			params.add(param3);
		}
	}
	public void put(EnumType method, String param1, String param2, String param3, String param4) {
		if (active) {
			methods.add(method);
			params.add(param1);
			params.add(param2);
			params.add(param3);
			params.add(param4);
		}
	}
}
