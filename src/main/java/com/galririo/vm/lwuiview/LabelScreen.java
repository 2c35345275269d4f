package com.galririo.vm.lwuiview;

import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.y;

/**
 * ListScreen variant whose showTextLine() does not reload commands, clear the panel or refresh the
 * footer.
 */
public final class LabelScreen extends ListScreen {

    public LabelScreen(ScriptRunner context, y model) {
        super(context, model);
        g(menuCommand);
    }

    /**
     * scrollable is ignored, so the list is never added.
     */
    public final void showTextLine(final String title, final String message, final boolean scrollable) {
        
        setHeaderText(title);
        headerLabel2.b(message);
        headerLabel2.o(headerLabel2.m() > 1 ? headerLabel2.m() : 2);
        if (!l(headerLabel2)) {
            contentPanel.a("Center", headerLabel2);
        }
    }
}
