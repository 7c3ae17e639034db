package com.zalsanix.reclite

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.zalsanix.reclite.databinding.ActivityMainBinding
import com.zalsanix.reclite.databinding.ActivityVideoListBinding
import com.zalsanix.reclite.databinding.ItemVideoBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Reclite)

    @Test fun everyREntryIsAResourceOfItsTypeAndName() {
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val v = f.getInt(null)
            assertEquals(type.simpleName, ctx.resources.getResourceTypeName(v))
            assertEquals(f.name, ctx.resources.getResourceEntryName(v).replace('.', '_'))
        }
    }

    @Test fun layoutsInflateThroughTheirBindings() {
        val inflater = LayoutInflater.from(ctx)
        ActivityMainBinding.inflate(inflater)
        ActivityVideoListBinding.inflate(inflater)
        ItemVideoBinding.inflate(inflater)
    }
}
