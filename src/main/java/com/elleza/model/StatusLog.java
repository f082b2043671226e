/*
 * Saves one status string to the app-private file status.log and reads it back, turning a missing
 * file, an empty file or a read error into an empty string.
 */
package com.elleza.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StatusLog
{
	private static final String FILE_NAME = "status.log";

	public StatusLog(Context context)
	{
	}

	public void saveFile(Context context, String status)
	{
		// MODE_PRIVATE replaces the file's contents rather than appending, so each save keeps only
		// the newest status.
		try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))
		{
			out.write(status.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public String loadFile(Context context)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(FILE_NAME))))
		{
			// Only the first line is read, so a status that holds a newline comes back cut at that
			// newline.
			String status = in.readLine();
			return status == null ? "" : status;
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
