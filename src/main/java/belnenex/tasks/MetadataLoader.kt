/*
 * Common form of an emoji font loader that reports through a LoadCallback.
 */
package belnenex.tasks

import emoji.LoadCallback

/**
 * 表情字体的加载器。
 */
interface MetadataLoader {
    fun load(callback: LoadCallback)
}
