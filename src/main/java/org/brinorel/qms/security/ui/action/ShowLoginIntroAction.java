package org.brinorel.qms.security.ui.action;

import java.util.Properties;

import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * The Class ShowLoginIntroAction.
 *         <p>
 *         This is used solely to provide handling of Login from intro panel.
 */
public class ShowLoginIntroAction extends ShowLoginAction implements
        IIntroAction {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite,
     *      java.util.Properties)
     */
    public void run(IIntroSite site, Properties params) {
        // The id comes from the intro action's parameters; if it is absent, getProperty returns
        // null and null is used as the perspective id.
        setPerspectiveId(params.getProperty("perspectiveId"));
        run();
    }

}
