package com.google.android.filament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.filament.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleCpuTest {

    @Test
    public void particlePlaysPausesStopsAndResets() {
        Utils.INSTANCE.init();
        Engine engine = Engine.create();
        MaterialInstance material = new Material.Builder().payload(java.nio.ByteBuffer.allocate(1), 1)
                .build(engine).createInstance();
        ParticleCpuManager pm = engine.getParticleCpuManager();
        int entity = EntityManager.get().create();
        new ParticleCpuManager.Builder().jsonFile("{\"count\": 8}").setMaterialIns(material).build(engine, entity);
        assertTrue(pm.hasComponent(entity));

        ParticleCpu particle = pm.getParticle(entity);
        assertEquals(entity, particle.getEntity());
        particle.play();
        assertEquals(2, engine.getParticleCpuState(entity));
        particle.pause();
        assertEquals(3, engine.getParticleCpuState(entity));
        particle.stop();
        assertEquals(1, engine.getParticleCpuState(entity));
        particle.play();
        particle.reset();
        assertEquals(1, engine.getParticleCpuState(entity));

        // Empty JSON builds nothing; a missing component's particle refuses every call.
        int other = EntityManager.get().create();
        assertThrows(IllegalStateException.class,
                () -> new ParticleCpuManager.Builder().jsonFile("").setMaterialIns(material).build(engine, other));
        assertFalse(pm.hasComponent(other));
        assertThrows(IllegalStateException.class, () -> pm.getParticle(other).play());
    }
}
