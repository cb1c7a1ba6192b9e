package kr.dordator.onaircaster

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric 러너. lame_jni 는 한 JVM 에서 한 클래스로더에만 올라가므로
 * Mp3Encoder 는 샌드박스마다 새로 읽지 않고 시스템 클래스로더의 것을 함께 쓴다.
 */
class AppTestRunner(c: Class<*>) : RobolectricTestRunner(c) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(Mp3Encoder::class.java.name)
            .build()
}
