/*
 * Holds a colour int and a message string, set in the constructor and read through getters.
 */
package com.elleza.model;

public class Block
{
	private int color;
	private String message;

	public Block(int color, String message)
	{
		this.color = color;
		this.message = message;
	}

	public int getColor()
	{
		return color;
	}

	public String getMessage()
	{
		return message;
	}
}
