/*
 * Holds one lazily created instance that stores the Tag Manager ContainerHolder given to
 * setContainerHolder; getTag returns null in every case.
 */
package net.solbeno.android.qube.abtest;

import com.google.android.gms.tagmanager.ContainerHolder;

public class Experiments {

    private static Experiments instance;
    private ContainerHolder containerHolder;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized Experiments getInstance() {
        if (instance == null) {
            instance = new Experiments();
        }
        return instance;
    }

    private Experiments() {
    }

    public void setContainerHolder(ContainerHolder containerHolder) {
        this.containerHolder = containerHolder;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getTag() {
        return null;
    }
}
