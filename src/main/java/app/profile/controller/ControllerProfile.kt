/*
 * Drives a profile-editing screen. onCreate binds the title bar, avatar, add and submit buttons
 * and eight inputs, then fills them from the held profile. On the first resume it fetches the
 * profile through ProfileApi, keeps it, mirrors avatar, email and full name into UserPrefs and
 * refills the fields. The add button opens a popup whose two items each pass a runtime-permission
 * check before opening the gallery or the camera. The chosen image is previewed in the avatar and
 * read in the background by BitmapLoadTask into photoBytes, which submitProfile attaches to the
 * multipart form it posts after validating the fields.
 */
package app.profile.controller

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.account.api2.ProfileApi
import app.account.api2.UserProfile
import app.ui.base.BaseController
import app.core.NetworkConfig
import app.http.InputStreamRequestBody
import app.image.BitmapLoadTask
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.util.DeviceInfo
import app.util2.DialogHelper
import app.util2.StreamUtils
import image.transform.ImageTransform
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import cloud.calderio.manager.android.controls.TitleBar.TitleBarListener
import com.makeramen.roundedimageview.RoundedImageView
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

class ControllerProfile(activity: AppCompatActivity) : BaseController(activity), TitleBarListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, BitmapLoadTask.Callback {

    private var titleBar: TitleBar? = null
    private var mainLayout: FrameLayout? = null

    private var avatarImage: RoundedImageView? = null
    private var addButton: ImageButton? = null

    private var firstNameInput: ItemInput? = null
    private var lastNameInput: ItemInput? = null
    private var phoneInput: ItemInput? = null
    private var addressInput: ItemInput? = null
    private var cityInput: ItemInput? = null
    private var zipInput: ItemInput? = null
    private var stateInput: ItemInput? = null
    private var countryInput: ItemInput? = null

    private var submitButton: Button? = null

    /**
     * Gates loadProfile in onResume; it becomes true only after a fetch parses successfully, so a
     * failed load is retried on the next resume.
     */
    private var profileLoaded = false
    /**
     * Null until setProfile is called; populateFields treats a null profile as all empty strings
     * and shows the logo as the avatar.
     */
    private var profile: UserProfile? = null

    /**
     * Kept, like uploadCall, so onDestroy can cancel a request that is still running.
     */
    private var loadCall: ApiRequest<ResponseBody>? = null
    private var uploadCall: ApiRequest<ResponseBody>? = null

    /**
     * Image bytes delivered by BitmapLoadTask; when non-null and non-empty, submitProfile adds
     * them as a photo part, and onError clears them so a failed read is never uploaded.
     */
    private var photoBytes: ByteArray? = null
    /**
     * Set in launchCamera before the capture intent starts, so onActivityResult can find the file
     * the camera app wrote into.
     */
    private var cameraFile: File? = null

    /**
     * Configured once in onCreate; every image load calls build() on it, so the logo, the remote
     * photo and local previews all get the same rounded corners.
     */
    private val avatarTransform = ImageTransform()

    override fun onDestroy() {
        super.onDestroy()

        // Both requests are cancelled so their callbacks do not touch views or show dialogs after
        // the screen is gone.
        uploadCall?.cancel()
        loadCall?.cancel()
    }

    override fun onLeftClick() {
        close()
    }

    override fun onClick(v: View) {
        // Views are matched by identity against the stored references; clicks from any other view
        // are ignored.
        if (v == addButton) {
            showPhotoMenu()
        } else if (v == submitButton) {
            submitProfile()
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both menu items go through a permission check first; returning true marks the item
            // as handled, and any other id falls through to false.
            R.id.action_open_photos -> {
                requestStoragePermission()
                return true
            }

            R.id.action_open_camera -> {
                requestCameraPermission()
                return true
            }
        }

        return false
    }

    override fun onStart() {
        // Shows the loading indicator, which onLoaded and onError hide again.
        showLoading()
    }

    /**
     * The bitmap is not used because onActivityResult already put the preview into the avatar
     * view; only the bytes are kept for upload.
     */
    override fun onLoaded(bitmap: Bitmap?, bytes: ByteArray?) {
        hideLoading()

        photoBytes = bytes
    }

    override fun onError(message: String) {
        hideLoading()

        avatarImage?.setImageBitmap(null)
        photoBytes = null
    }

    fun pickImageFromGallery() {
        // The pick intent's MIME type comes from a string resource; wrapping it in a chooser lets
        // the user pick the app, and the result returns to onActivityResult under
        // pickImageRequest.
        val callIntent = Intent(Intent.ACTION_PICK)
        callIntent.type = activity.getString(R.string.key_image_all)

        try {
            activity.startActivityForResult(
                Intent.createChooser(callIntent, activity.getString(R.string.select_photo)),
                pickImageRequest
            )
        } catch (e: ActivityNotFoundException) {
            DialogHelper.showToast(
                activity,
                activity.getString(R.string.file_picker_fail)
            )
        }
    }

    fun launchCamera() {
        // The path is fixed (filesDir, then the key_images folder, then the key_camera_file name),
        // so each capture overwrites the previous one.
        cameraFile = getCameraFile(activity)

        val callIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            // The camera app cannot write to app-private storage directly, so the file is exposed
            // as a content URI under the ScreenTimeManager.appProvider authority, and the flags
            // grant the receiving app read and write access to that URI.
            val imageUri: Uri = FileProvider.getUriForFile(
                activity,
                ScreenTimeManager.appProvider,
                cameraFile!!
            )

            callIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            callIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

            activity.startActivityForResult(callIntent, captureImageRequest)
        } catch (e: ActivityNotFoundException) {
            DialogHelper.showToast(
                activity,
                activity.getString(R.string.unable_to_camera)
            )
        }
    }

    fun requestStoragePermission() {
        val permissionCheck = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // When not yet granted, the request's answer arrives in onRequestPermissionsResult under
        // storagePermissionRequest, which then opens the gallery; when already granted the gallery
        // opens at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                storagePermissionRequest
            )
        } else {
            pickImageFromGallery()
        }
    }

    fun requestCameraPermission() {
        val permissionCheck = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        )

        // Same flow as requestStoragePermission: a denied state triggers the request, whose answer
        // is handled under cameraPermissionRequest before the camera is launched.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequest
            )
        } else {
            launchCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == storagePermissionRequest) {
            // An empty grantResults array (an interrupted request) is treated the same as a denial
            // and shows the alert.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery()
            } else {
                DialogHelper.showAlert(
                    activity,
                    ScreenTimeManager.appName,
                    getString(R.string.storage_permission_denied),
                    null
                )
            }
        } else if (requestCode == cameraPermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera()
            } else {
                DialogHelper.showAlert(
                    activity,
                    ScreenTimeManager.appName,
                    getString(R.string.camera_permission_denied),
                    null
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == pickImageRequest) {
            // Cancelled picks (any result other than RESULT_OK) are ignored silently, leaving the
            // current avatar and photoBytes unchanged.
            if (resultCode == AppCompatActivity.RESULT_OK) {
                val photoUri = data?.data

                if (photoUri != null) {
                    // The image loader shows an immediate 640 by 640 center-cropped preview, while
                    // BitmapLoadTask, run through DeviceInfo.runAsync, separately produces the
                    // bytes and reports back through onStart, onLoaded and onError.
                    NetworkConfig.imageLoader
                        .load(photoUri)
                        .resize(640, 640)
                        .centerCrop()
                        .transform(avatarTransform.build())
                        .into(avatarImage)

                    val loadTask = BitmapLoadTask(activity, photoUri, this)

                    DeviceInfo.runAsync(loadTask)
                } else {
                    DialogHelper.showToast(
                        activity,
                        activity.getString(R.string.file_unavailable)
                    )
                }
            }
        } else if (requestCode == captureImageRequest) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // The camera returns its image through the EXTRA_OUTPUT file rather than in data,
                // so the presence of that file is what is checked here.
                if (cameraFile?.exists() == true) {
                    NetworkConfig.imageLoader
                        .load(cameraFile!!)
                        .resize(640, 640)
                        .centerCrop()
                        .transform(avatarTransform.build())
                        .into(avatarImage)

                    val loadTask = BitmapLoadTask(activity, cameraFile!!, this)

                    DeviceInfo.runAsync(loadTask)
                } else {
                    DialogHelper.showToast(
                        activity,
                        activity.getString(R.string.no_picture_taken)
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The profile is fetched only until the first successful load; later resumes reuse the
        // stored profile.
        if (!profileLoaded) {
            loadProfile()
        }
    }

    override fun onBackPressed(): Boolean {
        close()

        return false
    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity.setContentView(R.layout.controller_profile)

        mainLayout = activity.findViewById(R.id.layoutMain)

        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setOnButtonListener(this)

        avatarImage = activity.findViewById(R.id.imageAvatar)

        addButton = activity.findViewById(R.id.buttonAdd)
        addButton?.setOnClickListener(this)

        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setOnClickListener(this)

        firstNameInput = activity.findViewById(R.id.inputFirst)
        lastNameInput = activity.findViewById(R.id.inputLast)
        phoneInput = activity.findViewById(R.id.inputPhone)
        addressInput = activity.findViewById(R.id.inputAddress)
        cityInput = activity.findViewById(R.id.inputCity)
        zipInput = activity.findViewById(R.id.inputZip)
        stateInput = activity.findViewById(R.id.inputState)
        countryInput = activity.findViewById(R.id.inputCountry)

        countryInput?.setPickerList(ScreenTimeManager.countries) {
                item: Any, _: Boolean ->
            item.toString()
        }

        // Sets no border, full border alpha, a 60 corner radius and a non-oval shape; the result
        // of build() here is discarded, and each load builds again from these settings.
        avatarTransform.borderWidth = 0
        avatarTransform.borderAlpha = 1.0f
        avatarTransform.cornerRadius = 60.0f
        avatarTransform.isOval = false
        avatarTransform.build()

        // Runs before any fetch finishes, so the fields show whatever profile was set earlier, or
        // empty values and the logo.
        populateFields()
    }

    fun populateFields() {
        // A null profile or a null field both become an empty string.
        firstNameInput?.setInput(profile?.firstName ?: "")
        lastNameInput?.setInput(profile?.lastName ?: "")
        phoneInput?.setInput(profile?.phone ?: "")
        addressInput?.setInput(profile?.address ?: "")
        cityInput?.setInput(profile?.city ?: "")
        zipInput?.setInput(profile?.zip ?: "")
        stateInput?.setInput(profile?.state ?: "")
        countryInput?.setInput(profile?.country ?: "")

        val imageUrl = profile?.photo ?: ""

        // With no photo URL, the bundled logo is shown with the same size and transform as a real
        // avatar.
        if (imageUrl.isEmpty()) {
            NetworkConfig.imageLoader
                .load(R.drawable.logo)
                .resize(640, 640)
                .centerCrop()
                .transform(avatarTransform.build())
                .into(avatarImage)
        } else {
            // Appends a cache-busting stamp using & when the URL already has a query and ?
            // otherwise; with stamp 3, "photo.jpg" becomes "photo.jpg?stamp=3" and "photo.jpg?s=1"
            // becomes "photo.jpg?s=1&stamp=3". Raising the stamp changes the URL, so the loader
            // fetches the new image instead of a cached one.
            val symbol = if (imageUrl.contains("?")) "&" else "?"
            val updatedUrl = "$imageUrl${symbol}stamp=${UserPrefs.getProfileStamp(activity)}"

            NetworkConfig.imageLoader
                .load(updatedUrl)
                .resize(640, 640)
                .centerCrop()
                .transform(avatarTransform.build())
                .into(avatarImage)
        }
    }

    fun getCameraFile(context: Context): File {
        // KEY_IMAGES
        val imagePath = File(context.filesDir, context.getString(R.string.key_images))
        // Creates the folder if needed; when it already exists mkdirs just returns false, which is
        // ignored.
        imagePath.mkdirs()

        // KEY_CAMERA_FILE
        return File(imagePath, context.getString(R.string.key_camera_file))
    }

    fun showPhotoMenu() {
        // The popup is anchored to the add button and its items come from the profile_cover menu;
        // clicks go to onMenuItemClick.
        val popupMenu = PopupMenu(activity, addButton as View)
        val menuInflater = popupMenu.menuInflater

        menuInflater.inflate(
            R.menu.profile_cover, popupMenu.menu
        )

        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
    }

    fun setProfile(profile: UserProfile) {
        this.profile = profile
    }

    fun getProfile(): UserProfile? {
        return profile
    }

    fun getPhotoBytes(): ByteArray? {
        return photoBytes
    }

    fun setProfileLoaded(loaded: Boolean) {
        profileLoaded = loaded
    }

    fun loadProfile() {
        val profileApi = NetworkConfig.retrofit
            .create(ProfileApi::class.java)

        val call = profileApi
            .getProfile(ScreenTimeManager.buildAuthHeaders(activity))

        // ApiRequest drives these callbacks: onStart shows the loader, and onSuccess runs once a
        // response arrives, but it can still fail if the body lacks a parseable data object.
        val listener = object: ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()

                DialogHelper.showMessage(activity, error)
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, result: ResponseBody?) {
                val json = request?.response

                // The parsed JSON is read from the request rather than from result; the profile
                // comes from the key_data object, and a missing response or a failed parse gives
                // null.
                val loadedProfile = if (json == null) {
                    null
                } else {
                    UserProfile
                        .fromJson(activity, json.optJSONObject(getString(R.string.key_data)))
                }

                if (loadedProfile == null) {
                    // A null parse is routed to onError with the server's message, or a generic
                    // one, so hiding the loader and showing the message happen in one place.
                    val error = request?.message ?: getString(R.string.error_occurred)

                    onError(request, error)
                } else {
                    hideLoading()

                    setProfileLoaded(true)
                    setProfile(loadedProfile)

                    // A photo picked on this screen raises the profile stamp, so populateFields
                    // builds a new avatar URL.
                    if (getPhotoBytes() != null) {
                        UserPrefs.setProfileStamp(
                            activity, UserPrefs.getProfileStamp(activity) + 1
                        )
                    }

                    UserPrefs.setUserAvatar(activity, getProfile()?.photo ?: "")
                    UserPrefs.setEmail(activity, getProfile()?.email ?: "")
                    // The full name is firstName, a space, then the trimmed lastName; "Ann" and "
                    // Lee " give "Ann Lee", and if both are missing it is a single space.
                    UserPrefs.setFullName(activity, "${getProfile()?.firstName ?: ""} ${(getProfile()?.lastName ?: "").trim()}")

                    populateFields()
                }
            }
        }

        loadCall = ApiRequest<ResponseBody>(activity, call, listener)

        loadCall?.execute()
    }

    fun submitProfile() {
        // Each value is trimmed, so input made only of spaces counts as empty; a missing view also
        // gives an empty string.
        val firstName = firstNameInput?.getInput()?.trim() ?: ""
        val lastName = lastNameInput?.getInput()?.trim() ?: ""
        val phone = phoneInput?.getInput()?.trim() ?: ""
        val address = addressInput?.getInput()?.trim() ?: ""
        val zip = zipInput?.getInput()?.trim() ?: ""
        val city = cityInput?.getInput()?.trim() ?: ""
        val state = stateInput?.getInput()?.trim() ?: ""
        val country = countryInput?.getInput()?.trim() ?: ""

        // Required fields are checked in a fixed order, and the first empty one shows a snackbar
        // and stops the submit; zip is the only field that may be empty.
        if (firstName.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_first_name))

            return
        }

        if (lastName.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_last_name))

            return
        }

        if (phone.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_phone_number))

            return
        }

        if (address.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_address))

            return
        }

        if (city.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_city))

            return
        }

        if (state.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_state_region))

            return
        }

        if (country.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_country))

            return
        }

        DialogHelper.hideKeyboard(activity, mainLayout as View)

        // Captured by both listener callbacks so the photo stream can be closed once the request
        // ends in success or error.
        var currentStream: InputStream? = null

        val requestBuilder = MultipartBody.Builder()
        requestBuilder.setType(MultipartBody.FORM)

        requestBuilder.addFormDataPart(activity.getString(R.string.key_first), firstName)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_last), lastName)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_phone), phone)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_address), address)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_city), city)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_zip), zip)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_state), state)
        requestBuilder.addFormDataPart(activity.getString(R.string.key_country), country)

        val bytes = photoBytes

        // The photo part is added only for non-empty bytes; its body wraps a stream over those
        // bytes with the exact length, so the part's size is known ahead of time.
        if (bytes != null && bytes.isNotEmpty()) {
            currentStream = ByteArrayInputStream(bytes)

            val mediaType = MediaType.get(activity.getString(R.string.key_image_jpeg))
            val imagePart: RequestBody = InputStreamRequestBody(
                mediaType, currentStream, bytes.size.toLong()
            )

            requestBuilder.addFormDataPart(
                activity.getString(R.string.key_photo),
                activity.getString(R.string.key_photo_file), imagePart
            )
        }

        val formData = requestBuilder.build()

        val profileApi = NetworkConfig.retrofit
            .create(ProfileApi::class.java)

        val call = profileApi
            .updateProfile(ScreenTimeManager.buildAuthHeaders(activity), formData)

        val listener: ApiCallback<ResponseBody> = object: ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()

                DialogHelper.showMessage(activity, error)
                StreamUtils.closeQuietly(currentStream)
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, result: ResponseBody?) {
                val json = request?.response

                // Success needs the response's key_data object to parse into a UserProfile;
                // anything else goes to the error path.
                val data = if (json == null) {
                    null
                } else {
                    UserProfile.fromJson(activity, json.optJSONObject(getString(R.string.key_data)))
                }

                if (data != null) {
                    hideLoading()

                    // The stamp is raised after every successful update, so the next avatar URL
                    // from populateFields differs and the cached image is bypassed.
                    UserPrefs.setProfileStamp(
                        activity, UserPrefs.getProfileStamp(activity) + 1
                    )

                    // Only the avatar preference is refreshed from the response; the server's
                    // message is shown as a toast.
                    UserPrefs.setUserAvatar(activity, data.photo ?: "")

                    DialogHelper.showToast(activity, request?.message)

                    hideLoading()
                    StreamUtils.closeQuietly(currentStream)
                } else {
                    // A response without a parseable profile reuses onError, which hides the
                    // loader, shows the message and closes the photo stream.
                    val error = request?.message ?: getString(R.string.error_occurred)

                    onError(request, error)
                }
            }
        }

        uploadCall = ApiRequest<ResponseBody>(activity, call, listener)

        uploadCall?.execute()
    }

    companion object {
        /**
         * Request codes that tell the permission results and activity results apart in
         * onRequestPermissionsResult and onActivityResult; each value must stay distinct.
         */
        var storagePermissionRequest = 1000
        var cameraPermissionRequest = 1001
        var pickImageRequest = 1002
        var captureImageRequest = 1003

        val TAG: String = ControllerProfile::class.java.simpleName
    }
}
