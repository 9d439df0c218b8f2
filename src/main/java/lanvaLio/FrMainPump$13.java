/*
 * List model that reads the shared Pump.data list on every call, so size and elements follow its
 * current contents.
 */
package lanvaLio;

import javax.swing.AbstractListModel;

import app.injection.Pump;

final class FrMainPump$13 extends AbstractListModel {
    public final int getSize() {
        return Pump.data.size();
    }

    public final Object getElementAt(int index) {
        return Pump.data.get(index);
    }
}
