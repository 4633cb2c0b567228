/*
 * Command listener holding two lazily created commands: an OK command labelled
 * elJmeUtility.UI_STR_SELECT and a cancel command labelled UI_STR_BACK, each built on its first
 * getter call and reused afterwards.
 */
package com.quavavel.jmeshipxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class elDownData implements CommandListener {

    private Command cancelCommand;
    private Command okCommand;

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
        }
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command(elJmeUtility.UI_STR_SELECT, Command.OK, 1);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command getCancelCommand() {
        // commandAction compares by identity, so it recognizes only the instance this getter
        // returned.
        if (cancelCommand == null) {
            cancelCommand = new Command(elJmeUtility.UI_STR_BACK, Command.CANCEL, 2);
        }
        return cancelCommand;
    }
}
