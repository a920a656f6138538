/*
 * Answers a command by loading a classpath text resource named after the command, the name plus
 * ".txt", through the current thread's context class loader, and returning its content as the
 * response text. The request name and the returned text are both logged. Login and transaction are
 * reported as not required for any command.
 */
package com.meltara.common.other.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

public class DummyCmdGroup implements BaseCommand
{

	private static Logger logger = RootLogger.getLogger(DummyCmdGroup.class);

	public void init()
	{
	}


	public void executeCommand(CommandContext pCommandContext) throws Exception
	{
		InputStream lInputStream = null;
		BufferedReader lBufferedReader = null;
		StringBuilder lBuilder = new StringBuilder();
		String lLine;


		logger.info("-------------------------------------------------------");
		logger.info("REQUEST : " + pCommandContext.getCommandName());

		try
		{
			Thread.currentThread().getContextClassLoader().getResource(pCommandContext.getCommandName() + ".txt");
			// A command named "Foo" reads "Foo.txt"; when no such resource exists the command
			// fails with FileNotFoundException rather than producing an empty response.
			lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(pCommandContext.getCommandName() + ".txt");
			if (lInputStream == null)
			{
				throw new FileNotFoundException("Resource not found: " + pCommandContext.getCommandName() + ".txt");
			}
			// No charset is given, so bytes are decoded with the platform default charset.
			lBufferedReader = new BufferedReader(new InputStreamReader(lInputStream));
			// readLine drops line terminators and nothing is added between lines, so a file
			// holding "a" and "b" on two lines yields "ab".
			while ((lLine = lBufferedReader.readLine()) != null)
			{
				lBuilder.append(lLine);
			}
			logger.info("RESPONSE : " + lBuilder.toString());
			pCommandContext.getCommandResponse().setResponseText(lBuilder.toString());
		} finally
		{
			// Runs on success and on failure alike, so the reader and stream are closed even when
			// reading throws.
			if (lBufferedReader != null)
			{
				lBufferedReader.close();
			}

			if (lInputStream != null)
			{
				lInputStream.close();
			}
		}
	}

	public boolean isLoginRequired(CommandContext pCommandContext)
	{
		return false;
	}


	public boolean isTransactionRequired(CommandContext pCommandContext)
	{
		return false;
	}

}
