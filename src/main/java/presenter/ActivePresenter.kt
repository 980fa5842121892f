package presenter

/**
 * The presenter now on screen, if any.
 */
interface ActivePresenter
