package net.solbeno.android.qube.abtest;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.tagmanager.ContainerHolder;

import org.junit.Test;

public class ExperimentsTest {

    @Test
    public void oneInstanceTakesTheContainerHolder() {
        Experiments experiments = Experiments.getInstance();
        experiments.setContainerHolder(new ContainerHolder() {
        });

        assertSame(experiments, Experiments.getInstance());
        assertNull(experiments.getTag());
    }
}
