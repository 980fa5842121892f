package app.payload

/**
 * The permission list and requestCode go to PermissionRequest unchanged, with no checks.
 */
object PermissionRequestFactory: (String, List<String>, Int) -> BrowserEvent.PermissionRequest {
    /**
     * The same list instance is kept in the event, not a copy.
     */
    override fun invoke(id: String, permissionList: List<String>, requestCode: Int): BrowserEvent.PermissionRequest {
        return BrowserEvent.PermissionRequest(id, permissionList, requestCode)
    }
}
