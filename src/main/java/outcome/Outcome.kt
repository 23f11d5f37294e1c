package outcome

import java.io.Serializable

/** 后台任务失败时的结果。 */
class Failure(val exception: Throwable) : Serializable
