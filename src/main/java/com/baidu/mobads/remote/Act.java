/*
 * Lists ad action kinds, each tied to a distinct power-of-two code from 1 to 128, and maps codes
 * back to constants.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

import java.util.Locale;

public enum Act
{
    LP(1),DL(2),MAP(4),SMS(8),MAIL(16),PHONE(32),VIDEO(64),RM(128);
	
	private int value;
	private Act(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * Only exact matches count, so any other code, such as 3 or 0, falls back to LP.
	 */
	public static Act parse(int value)
	{
		Act action = LP;
		
		Act actions[] = Act.values();
		for(Act act : actions)
		{
			if(value == act.getValue()) {
				action = act;
				break;
			}
		}
		return action;
	}

	public String toString()
	{
		return super.toString().toLowerCase(Locale.ENGLISH);
	}
	public static void main(String[] args)
	{
		for(Act act : Act.values())
		{
			AdLogger.log(act.toString());
		}
	}
}
