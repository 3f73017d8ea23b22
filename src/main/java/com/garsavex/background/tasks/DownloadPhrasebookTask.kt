package com.garsavex.background.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.garsavex.account.UserAccountManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TimedLogger
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import com.garsavex.models.PhrasebookUrlType
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.BinaryRequest
import com.garsavex.network.api.BinaryResponse
import com.garsavex.network.api.GuideInfoRequest

class DownloadPhrasebookTask(guide: Guide, context: Context): AbstractGuideTask(guide, context) {

	private val mProgressHandler: Handler = object: Handler(Looper.getMainLooper()) {
		override fun handleMessage(msg: Message) {
			// 43 = phrasebook DB write progress message
			if (msg.what == 43) {
				updatePhrasebookProgress(msg.arg1)
			}
		}
	}

	private fun updatePhrasebookProgress(percent: Int) {
		TwLog.d(javaClass, "updatePhrasebookProgress: $percent")
		setProgress(percent)
		postProgress()
	}

	override fun getProgressHandler(): Handler {
		return mProgressHandler
	}

	override fun performTaskWork(): AbstractGuideTask {
		val gLoader = GuideManager.getInstance()
		val uam = UserAccountManager.getInstance()

		// update guide list to have fresh data...
		val uid = uam.signedInUserId
		gLoader.updateGuideList(uid, mGuide.language)

		val netHelper = NetworkManager.getInstance()
		val phrasebookFilesRoot = StorageManager.getInstance().phrasebookFilesDir

		val guideId = mGuide.guideId
		var guideInfo = gLoader.getCachedGuideInfo(guideId, mGuide.language)
		if (guideInfo == null) {
			// fetch it ourselves
			guideInfo = netHelper.execute(GuideInfoRequest(mContext, mGuide.guideId, mGuide.language))
		}

		// The guide info is needed for the phrasebook URL, so a missing or failed response ends
		// the task with success left false.
		if (guideInfo == null || !guideInfo.isHttpStatusOk || !guideInfo.isApiStatusOK) {
			// error getting guide info
			TwLog.e(javaClass, "Guide info request failed! Aborting phrasebook download...")
			return this
		}

		val guidePhrasebookURL = guideInfo.phrasebookUrl
		// A guide with no phrasebook is a valid state, so the task succeeds without downloading
		// anything.
		if (guidePhrasebookURL.isEmpty()) {
			// no phrasebook URL is set
			TwLog.i(javaClass, "No phrasebook URL available for guide $mGuide. Aborting phrasebook download...")
			isSuccess = true
			return this
		}

		// download the phrasebook DB and install it. Reuse the same timed logger to group all download times
		val timedLogger = TimedLogger("DOWNLOAD_TIMES").message("Requesting phrasebook...")
		timedLogger.progress("Received phrasebook DB response")

		try {
			val httpRequest = BinaryRequest(guidePhrasebookURL, "application/x-sqlite")
			val model = gLoader.currentGuideList.getGuideDataModel(mGuide.guideId)
			val lastModified = model?.lastDownloadedPhrasebook
			// With no earlier download there is no date to send, so the server always returns the
			// full DB.
			if (lastModified != null) {
				httpRequest.addIfModifiedSinceHeader(lastModified)
			}

			val httpResponse: BinaryResponse? = netHelper.execute(httpRequest)
			if (httpResponse != null && httpResponse.exception == null) {
				// successful response received
				val httpCode = httpResponse.httpStatusCode
				if (httpCode == java.net.HttpURLConnection.HTTP_OK) {
					// new data returned
					val phrasebookDbHelper = DBHelperFactory.getHelper(mGuide.guideId, DatabaseType.PHRASEBOOK)
					val phrasebookCtx = phrasebookDbHelper.databaseContext
					val phrasebookFile = phrasebookCtx.getDatabasePath(phrasebookDbHelper.databaseName)
					// write to a temp file first, not directly to the actual DB file
					val tmpDbFile = phrasebookCtx.getDatabasePath("${phrasebookDbHelper.databaseName}.tmp")

					timedLogger.message("Writing phrasebook DB response to temp file...")

					// write the database to the temp file, reporting progress while writing
					StorageHelper.writeInputStreamToFile(
						httpResponse.stream,
						tmpDbFile,
						httpResponse.getContentLength(),
						progressHandler,
						43,
						mGuide,
						taskKillSwitch
					)

					timedLogger.progress("Wrote phrasebook DB response to file").message("Deleting old phrasebook DB...")

					// if ok, delete the existing DB files
					var deleted = phrasebookDbHelper.deleteDatabase()
					// If the old DB cannot be deleted, the temp file is deleted instead so no
					// stale .tmp is left; the rename below then fails and deletes nothing, so the
					// old DB stays in place and the task still counts as successful.
					if (!deleted) {
						// otherwise delete the temp file; fail if that doesn't work either
						deleted = tmpDbFile.delete()
						if (!deleted) {
							throw IllegalStateException("Could not delete old phrasebook DB for guide ${mGuide.guideId}")
						}
					}

					timedLogger.progress("Deleted old phrasebook DB").message("Renaming phrasebook DB temp file to valid file...")

					// rename the file to the final.
					var renamed = tmpDbFile.renameTo(phrasebookFile)
					if (!renamed) {
						tmpDbFile.delete()
						if (!phrasebookFile.exists()) {
							throw IllegalStateException("Could not rename phrasebook DB file to real one for guide: ${mGuide.guideId}")
						}
					}

					timedLogger.progress("Renamed phrasebook DB temp file to valid file")

					// remove the helper of the old DB
					DBHelperFactory.removeHelper(phrasebookDbHelper)

					// get a new helper for the new DB
					val guidePhrasebookDbHelper = DBHelperFactory.getHelper(mGuide.guideId, DatabaseType.PHRASEBOOK)
					// close and remove it again so the next use reopens the new DB
					guidePhrasebookDbHelper.close()
					DBHelperFactory.removeHelper(guidePhrasebookDbHelper)

					// update last download date
					gLoader.updatePhrasebookDownloaded(mGuide.guideId)

					val newPhrasebookDbHelper = DBHelperFactory.getHelper(mGuide.guideId, DatabaseType.PHRASEBOOK)

					// download all phrase audio tars listed in the new DB
					val phraseTarUrls = newPhrasebookDbHelper.phrasebookUrlDao.queryForAll()
					for (tarUrl in phraseTarUrls.filter{it.getTypeEnum() == PhrasebookUrlType.PHRASE_AUDIO_TAR}) {
						try {
							val tarHttpRequest = BinaryRequest(tarUrl.url, "application/x-tar")
							// The phrasebook DB's last-download date is reused for every tar, so a
							// tar changed before that date is not fetched again.
							if (lastModified != null) {
								// only request if the tar was actually changed
								tarHttpRequest.addIfModifiedSinceHeader(lastModified)
							}

							timedLogger.message("Downloading phrase tar ${tarUrl.url}...")

							// execute HTTP request
							val tarHttpResponse: BinaryResponse? = netHelper.execute(tarHttpRequest)
							val tarHTTPCode = tarHttpResponse?.httpStatusCode ?: -1

							if (tarHTTPCode == java.net.HttpURLConnection.HTTP_OK) {
								// extract the tar into the phrasebook files dir
								tarHttpResponse?: throw NullPointerException()
								StorageHelper.tarExtract(
									tarHttpResponse.stream,
									phrasebookFilesRoot,
									tarHttpResponse.getContentLength(),
									null,
									0,
									null,
									StorageHelper.FileRenamer { it.apply {
										taskKillSwitch.killIfRequired()
									} }
								)

								timedLogger.progress("Downloaded phrase tar ${tarUrl.url}")
							} else if (tarHTTPCode == java.net.HttpURLConnection.HTTP_NOT_MODIFIED) {
								// delta data not modified. No change necessary
								timedLogger.message("Phrase tar ${tarUrl.url} was not modified")
							} else if (tarHTTPCode == java.net.HttpURLConnection.HTTP_NOT_FOUND) {
								// delta data not available
								timedLogger.message("Phrase tar ${tarUrl.url} not available")
							}
						} catch (ex: Exception) {
							TwLog.w(javaClass, "Failed to download phrasebook tar ${tarUrl.url}", ex)
						}
					}

					timedLogger.total("Finished phrasebook download!")

					try {
						// delete unneeded phrase audio files
						val coreDbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
						val langDao = coreDbHelper.cloudGuideLanguageDao
						// Needed names are collected across every guide with a phrasebook, not
						// just this one, because all guides share one audio directory; null or
						// blank names are dropped.
						val allNeededFileNames = langDao.distinctGuideIds
						.map {
							DBHelperFactory.getHelper(it, DatabaseType.PHRASEBOOK).phrasebookEntryDao.queryForAll()
						}
						.flatten()
						.map {
							it.fileName
						}
						.filter {
							it?.isNotBlank() ?: false
						}
						.toSet()

						// listFiles() returns null if the directory is missing or unreadable, in
						// which case nothing is deleted.
						val allFiles = phrasebookFilesRoot.listFiles()
						allFiles?.forEach { existingFile ->
							if (!allNeededFileNames.contains(existingFile.name)) {
								if (!existingFile.delete()) {
									TwLog.w(javaClass, "Could not delete unneeded phrase audio file $existingFile!")
								} else {
									TwLog.i(javaClass, "Deleted unneeded phrase audio file $existingFile!")
								}
							}
						}
					} catch (ex: Exception) {
						TwLog.e(javaClass, "Could not delete unneeded phrase audio files!", ex)
					}
				} else if (httpCode == java.net.HttpURLConnection.HTTP_NOT_MODIFIED) {
					timedLogger.message("Phrasebook DB was not modified")
				} else if (httpCode == java.net.HttpURLConnection.HTTP_NOT_FOUND) {
					timedLogger.message("Phrasebook DB not available")
				}

				// mark the task as successful, whatever the HTTP code
				isSuccess = true
			}
		} catch (ex: Exception) {
			// download failed
			ex.printStackTrace()
			TwLog.e(javaClass, "Downloading phrasebook failed!", ex)
		}

		return this
	}

	override fun getTaskType(): IGuideTask.TaskType {
		return IGuideTask.TaskType.PHRASEBOOK_DOWNLOAD_INSTALL
	}
}
