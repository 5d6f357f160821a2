/*
 * Part of the host stand-in: the Robolectric runner for the app, for the tests and the console.
 * Like a phone, it installs the manifest's content providers (so androidx.startup initialises
 * WorkManager from the app's own manifest), and it drops WorkManager's and androidx.startup's process-wide
 * singletons after each run, since Robolectric builds a new application for each test in the same JVM.
 */
package dartside

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
	override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
		val environment = (sandbox as AndroidSandbox).testEnvironment
		environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
		super.beforeTest(sandbox, method, bootstrappedMethod)
	}

	override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
		val loader = bootstrappedMethod.declaringClass.classLoader
		val singletons = mapOf(
			"androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
			"androidx.startup.AppInitializer" to listOf("sInstance"),
		)
		for ((className, fields) in singletons) {
			val type = Class.forName(className, true, loader)
			fields.forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
		}
		super.afterTest(method, bootstrappedMethod)
	}
}
