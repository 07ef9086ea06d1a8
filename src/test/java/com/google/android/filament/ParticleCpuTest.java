/*
 * Checks that a ParticleCpu handle for an entity without a particle component throws
 * IllegalStateException from play, pause, stop and reset. Utils.init runs first so the native
 * libraries are loaded before Engine.create.
 */
package com.google.android.filament;

import static org.junit.Assert.assertThrows;

import com.google.android.filament.utils.Utils;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleCpuTest {

    @Test
    public void aParticleWithoutAComponentRefusesEveryCall() {
        Utils.INSTANCE.init();
        Engine engine = Engine.create();
        // The entity comes fresh from EntityManager and is given no component before its handle is
        // fetched.
        ParticleCpu particle = engine.getParticleCpuManager().getParticle(EntityManager.get().create());
        for (ThrowingRunnable call : new ThrowingRunnable[] {particle::play, particle::pause, particle::stop, particle::reset}) {
            assertThrows(IllegalStateException.class, call);
        }
    }
}
