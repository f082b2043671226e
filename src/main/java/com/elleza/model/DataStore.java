/*
 * Shares one static list of Block items across all callers; init() empties it, and getAllBlocks
 * hands out that same list, so changes to it reach every caller.
 */
package com.elleza.model;

import java.util.ArrayList;

public class DataStore
{
	private static ArrayList<Block> allBlocks = new ArrayList<>();

	public static void init()
	{
		allBlocks.clear();
	}

	public static void addBlockItem(Block block)
	{
		allBlocks.add(block);
	}

	public static ArrayList<Block> getAllBlocks()
	{
		return allBlocks;
	}
}
