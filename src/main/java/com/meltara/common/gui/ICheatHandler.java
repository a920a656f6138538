/*
 * Handlers receive space-split command words; LogPanel shows help when none accept.
 */
package com.meltara.common.gui;

public interface ICheatHandler
{
    public void showCheatHelp();
    public boolean handleCheat(String[] pArguments) throws Exception;
}
