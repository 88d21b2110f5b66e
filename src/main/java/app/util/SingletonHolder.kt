package app.util

/**
 * Builds one shared instance from two arguments on the first getInstance call; markTestPurchase
 * sees the arguments of every call first.
 */
open class SingletonHolder<out T, in A, in B>(private val creator: (A, B) -> T) {
    @Volatile
    private var instance: T? = null

    open fun markTestPurchase(arg1: A, arg2: B) {
    }

    fun getInstance(arg1: A, arg2: B): T {
        markTestPurchase(arg1, arg2)
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg1, arg2).also { instance = it }
        }
    }
}
