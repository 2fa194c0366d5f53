/*
 * Runs the two startup sub-commands in a fixed order when the startup notification arrives.
 */
package com.obvoza.zen.ui.controller;

import org.puremvc.java.patterns.command.MacroCommand;

//＊＊＊ --- Main Command ---
    public class StartupCommand extends MacroCommand {
        /**
         * MacroCommand executes sub-commands in the order they were added, giving each the same
         * notification, so all proxies exist before any mediator is registered.
         */
        @Override protected void initializeMacroCommand() {
            addSubCommand(InitProxyCommand::new);//记忆链接
            addSubCommand(InitViewCommand::new);//视图链接
        }
    }
