package com.sellero.health

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The host's package manager reads an archive as Android does: name and version as Robolectric reads
 * them, and the signers from verifying the file's APK signature (none for a file that fails it).
 * Registered for every run in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchivePackageManager : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
    if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES) == 0) return info
    val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
    if (!result.isVerified) return null
    val signers = result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()
    if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = signers
    if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
    return info
  }
}
