package outcome

import java.io.Serializable

/** 后台任务失败时的结果。 */
class Failure(val exception: Throwable) : Serializable

/** 应用日志的路径、内容与是否为空。 */
typealias Triplet = Triple<String, String, Boolean>
