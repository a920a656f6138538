/*
 * Handles the ReloadTable command by checking the TableName parameter, asking MemoryDBManager to
 * send a reload message for that table and writing a pipe-separated success reply.
 */
package com.meltara.common.memdb.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.utilities.CommonUtilities;

import org.apache.log4j.Logger;

public class ReloadCmdGrp implements BaseCommand  {
    public static Logger logger = Logger.getLogger(ReloadCmdGrp.class);
    
    public static final String CMD_RELOADTABLE = "ReloadTable";

    public static final String PARAM_TABLENAME = "TableName";

    public ReloadCmdGrp() {}

    public void init() throws Exception {}

    public void executeCommand(CommandContext pCommandContext) throws Exception {
        // Any other command name returns without setting response text.
        if (CMD_RELOADTABLE.equals(pCommandContext.getCommandName())) {
            reloadTable(pCommandContext);
        }
    }

    private void reloadTable(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

        // Read arguments
        String lTableName = lCommandRequest.getParameter(PARAM_TABLENAME);

        // Validate arguments
        if (!CommonUtilities.hasValue(lTableName)) {
            // An absent or empty table name, as judged by CommonUtilities.hasValue, stops here
            // before anything is logged or sent.
            throw new CommandException("Mandatory parameter missing.");
        }

        logger.info("Reloading memory table " + lTableName);

        // If sending throws, the exception propagates and no response text is set.
        MemoryDBManager.getInstance().sendReloadMessage(lTableName);

        // Return success
        StringBuffer lResponse = new StringBuffer();
        // Reply format is status|text| with status 0 and a trailing separator.
        lResponse.append(0).append("|");
        lResponse.append("Reload message sent on ActiveMQ successfully.").append("|");

        pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
    }

    /**
     * Both checks return true for every command, whatever the context holds.
     */
    public boolean isLoginRequired(CommandContext pCommandContext) {
        return true;
    }

    public boolean isTransactionRequired(CommandContext pCommandContext) {
        return true;
    }
}
