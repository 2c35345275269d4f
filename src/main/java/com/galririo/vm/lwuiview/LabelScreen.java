/*
 * Reuses ListScreen's messageArea to show a title and message, placing it at "Center" instead of
 * "North" and, unlike ListScreen.showTextLine, without resetting content, commands or footer.
 */
package com.galririo.vm.lwuiview;

import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.y;

public final class LabelScreen extends ListScreen {

    public LabelScreen(ScriptRunner context, y waitingImage) {
        super(context, waitingImage);
        g(menuCommand);
    }

    /**
     * withWaitingImage is ignored, so the waiting image is never added.
     */
    public final void showTextLine(final String title, final String message, final boolean withWaitingImage) {
        
        setHeaderText(title);
        messageArea.b(message);
        messageArea.o(messageArea.m() > 1 ? messageArea.m() : 2);
        if (!l(messageArea)) {
            contentPanel.a("Center", messageArea);
        }
    }
}
