package screen.navigation

/**
 * One action, ready to run (see ScreenActionHandler).
 */
interface ActionExecutor {
    fun execute()
}
