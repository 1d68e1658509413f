/*
 * Keeps the owner's wrap width at half the styled text's client width on resize, and removes
 * itself from the display's Resize filters once the styled text is disposed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class DisplayWidthListener implements Listener {
    final Display display;
    final DiffTextView owner;

    DisplayWidthListener(DiffTextView owner, Display display) {
        this.owner = owner;
        this.display = display;
    }

    @Override
    public void handleEvent(Event event) {
        if (this.owner.styledText.isDisposed()) {
            this.display.removeFilter(SWT.Resize, this);
        } else if (event.widget == this.owner.styledText) {
            Rectangle clientArea = this.owner.styledText.getClientArea();
            // Integer division, e.g. a width of 801 gives 400.
            this.owner.wrapWidth = clientArea.width / 2;
        }
    }

}
