package app.payload

/**
 * The permission list and preToken go to PermissionRequest unchanged, with no checks.
 */
object PermissionGrantFactory: (String, List<String>, Int) -> BrowserEvent.PermissionRequest {
    override fun invoke(id: String, permissionList: List<String>, preToken: Int): BrowserEvent.PermissionRequest {
        return BrowserEvent.PermissionRequest(id, permissionList, preToken)
    }
}
