/*
 * Runs on a background thread to collect per-language learning data and upload it. runTransfer
 * walks TransferDataService's upload list, with the active language moved to the front, and calls
 * VelocityJNI.startTransfer for each language. It zips every language that left .dif files and
 * copies each zip into a shared lang folder. It then compresses and encrypts that folder into a
 * timestamped archive and uploads every archive found there. onPostExecute turns the returned null
 * or error text into stored preferences: either a completion date with the attempt count reset, or
 * one more attempt and an optional toast.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.TransferDataService;
import com.evsalix.velocity.trial.VelocityIMETrial;
import com.evsalix.velocity.trial.VelocityJNI;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public final class DataTransferTask extends AsyncTask<Object, Object, String> {
	/**
	 * The owning service supplies the preferences, the upload list, the network check and the
	 * context for the toast.
	 */
	private TransferDataService clazz;
	/**
	 * Language of the current loop pass, kept as a field so the catch block can put it in the
	 * error text; it is still null if the failure happened before the loop.
	 */
	private String currentLang = null;
	public DataTransferTask(TransferDataService clazz) {
		this.clazz = clazz;
	}
	@Override
	protected final String doInBackground(Object... params) {
		return runTransfer();
	}

	@Override
	protected final void onPostExecute(String result) {
		String rootPath;
		String message = result;
		File rootDir;
		try {
			if (TransferDataService.uploadTask != null) {
				TransferDataService.uploadTask = null;
			}
			// Success needs a null message and a progress count equal to the number of files, so
			// every language was counted; for example, 3 files with progress 3 counts as done.
			if (message == null && TransferDataService.getFilesToUpload(clazz).size() == TransferDataService
					.getUploadProgress()) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date today = Calendar.getInstance().getTime();
				String todayDate = df.format(today);
				// Each setting gets its own edit and a synchronous commit; the date is written as
				// yyyy-MM-dd in the English locale.
				TransferDataService.getPreferences(clazz).edit().putString("noema.datatransfer", todayDate).commit();
				TransferDataService.getPreferences(clazz).edit().putInt("noema.datatransfer.attempts", 0).commit();
				TransferDataService.getPreferences(clazz).edit().putBoolean("noema.datatransfer.complete", true)
						.commit();
				rootPath = Environment.getExternalStorageDirectory().toString();
				rootDir = new File(rootPath + AppSettings.tdDir + "lang/");
				// The lang staging folder is removed only on success; after a failure it stays, so
				// leftover velocitytd_alllang_ archives are found and uploaded on the next run.
				AppSettings.deleteRecursive(rootDir);
			} else {
				// Any failure, including the empty "no updated data" result, counts as one more
				// attempt and clears the complete flag.
				int transferAttempts = TransferDataService.getPreferences(clazz).getInt("noema.datatransfer.attempts",
						0);
				transferAttempts++;
				TransferDataService.getPreferences(clazz).edit().putInt("noema.datatransfer.attempts", transferAttempts)
						.commit();
				TransferDataService.getPreferences(clazz).edit().putBoolean("noema.datatransfer.complete", false)
						.commit();
				// An empty message shows nothing, so the no-data case raises no toast.
				if (message != null && message.length() > 0) {
					Toast.makeText(clazz, "Upload : " + message, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			TransferDataService.isTransferring();
		}
	}
	/**
	 * Returns null on full success, "" when the lang folder is empty, or error text otherwise;
	 * every failing exit resets the shared upload progress to 0 before returning.
	 */
	private String runTransfer() {

		boolean uploadCustomWord;
		String rootPath;
		String langPath;
		String difPath;
		String compressedFile;
		String response = null;
		String nameZip;
		File rootDir;
		File langRootDir;
		File downloadDir;
		File languageFolder;
		String sdcardError;
		int usedLangCount = 0;
		try {
			// Test if a network connection is available
			if (clazz.isNetworkAvailable()) {
				String currentVelocityLanguage = TransferDataService.getPreferences(clazz)
						.getString("noema.activecontext", null);
				uploadCustomWord = TransferDataService.getPreferences(clazz).getBoolean("noema.uploadcustomword", false);

				if (currentVelocityLanguage != null) {
					String fileName = currentVelocityLanguage + TransferDataService.getFileExtension(clazz);

					// Swaps the active language's file to the front so it is transferred first.
					int langIndex = TransferDataService.getFilesToUpload(clazz).indexOf(fileName);
					if (langIndex != -1) {
						Collections.swap(TransferDataService.getFilesToUpload(clazz), 0, langIndex);
					}
				}
				// Progress counts the languages handled, and onPostExecute compares it with the
				// size of the list.
				TransferDataService.setUploadProgress(0);

				sdcardError = AppSettings.getSdcardStatus();
				// Besides the mounted check, getSdcardStatus must report "success"; otherwise its
				// text becomes the error message.
				if (AppSettings.isExternalMounted() && sdcardError.contains("success")) {
					boolean allLangSuccess = false;
					rootPath = Environment.getExternalStorageDirectory().toString();
					rootDir = new File(rootPath + AppSettings.tdDir);
					if (!rootDir.exists() && !rootDir.isDirectory()) {
						rootDir.mkdirs();
					}
					// Create save folder
					rootPath = rootPath + AppSettings.tdDir;
					langPath = rootPath + "lang/";
					langRootDir = new File(langPath);
					langRootDir.mkdirs();

					for (int j = 0; j < TransferDataService.getFilesToUpload(clazz)
							.size(); j++) {
						boolean anyUpdate = false;
						// Drops the last four characters and lower-cases the rest, so a name like
						// "AB.xyz" becomes "ab".
						currentLang = ((String) TransferDataService.getFilesToUpload(clazz).get(j))
								.substring(0, ((String) TransferDataService.getFilesToUpload(clazz).get(j)).length() - 4)
								.toLowerCase();
						String downloadPath = AppSettings.dataDirectory + this.currentLang + "/";
						downloadDir = new File(downloadPath);
						String tlmDataPath = VelocityIMETrial.getAppSettings(clazz.getApplicationContext())
								.getFirstEntry(currentLang);
						// languageFolder and datDataPath name the same external folder, once
						// without and once with a trailing slash, while downloadPath lies under
						// the app data directory.
						String saveFolderDirectory = rootPath + this.currentLang;
						languageFolder = new File(saveFolderDirectory);

						String datDataPath = rootPath + this.currentLang + "/";
						if (!downloadDir.exists() && !downloadDir.isDirectory()) {
							downloadDir.mkdirs();
						}
						if (!languageFolder.exists() && !languageFolder.isDirectory()) {
							languageFolder.mkdirs();
						}
						// When the folder holds no zip, its entries are deleted before the native
						// transfer; a null listing, such as for an unreadable folder, is skipped.
						if (!TransferDataService.hasZipFile(datDataPath)) {
							File datFolder = new File(datDataPath);
							File[] listFiles = datFolder.listFiles();
							if (listFiles != null) {
								for (File file : listFiles) {
									file.delete();
								}
							}
						}
						boolean result = VelocityJNI.startTransfer(downloadPath, this.currentLang,
								tlmDataPath, datDataPath);
						if (result) {
							// A language counts as updated if its folder holds at least one .dif
							// file; the scan stops at the first match.
							String[] fileList = languageFolder.list();
							if (fileList != null) {
								for (int m = 0; m < fileList.length; m++) {
									if (fileList[m].endsWith(".dif")) {
										anyUpdate = true;
										usedLangCount++;

										break;
									}
								}
							}

							// usedLangCount builds up across languages, so anyUpdate is what
							// decides compression here; a language without .dif files still
							// advances progress in the else branch.
							if (usedLangCount != 0 && anyUpdate) {
								boolean allDataFine = AppSettings.compressLanguage(languageFolder, this.currentLang,
										uploadCustomWord);
								if (allDataFine) {
									// The zip built by compressLanguage is read from the language
									// folder as <lang>.zip and copied to lang/<lang>.zip.
									nameZip = datDataPath + this.currentLang + ".zip";
									compressedFile = langPath + this.currentLang + ".zip";

									boolean copied = AppSettings.copyFile(nameZip, compressedFile);

									if (copied) {
										// The .dif files are deleted only after a successful copy,
										// so the next run's anyUpdate check doesn't find the same
										// changes again.
										String[] filesToDelete = languageFolder
												.list(new NameContainsFilter(".dif"));
										if (filesToDelete != null) {
											for (int i = 0; i < filesToDelete.length; i++) {
												difPath = languageFolder + "/" + filesToDelete[i];
												File difFile = new File(difPath);
												if (difFile.isFile()) {
													difFile.delete();
												}
											}
										}

										TransferDataService.setUploadProgress(TransferDataService
												.getUploadProgress() + 1);
									} else {
										Log.e("Trial::TransferDataActivity",
												"error in transfering while copying into sdcard ");
										TransferDataService.setUploadProgress(0);
										// A failed copy or compression aborts the whole run, and
										// the languages after it are not processed.
										return "error  while copying into sdcard ";
									}
								} else {
									Log.e("Trial::TransferDataActivity",
											"error in transfering while compressing into sdcard ");
									TransferDataService.setUploadProgress(0);
									return "error while compressing into sdcard";
								}
							} else {
								TransferDataService
										.setUploadProgress(TransferDataService.getUploadProgress() + 1);
							}

						} else {
							Log.e("Trial::TransferDataActivity", "JNI error in Transferring");
							TransferDataService.setUploadProgress(0);
							return "error in JNI Transferring";
						}
					}
					// Compress the lang folder into an encrypted zip and upload it
					String[] noOfFiles = langRootDir.list();
					if (noOfFiles != null && noOfFiles.length > 0) {
						// The app's version code is used as the key, both for compressEncrypted
						// and later for getActivationDate.
						String encryptionKey = AppSettings.getVersionCode(clazz);
						// The millisecond timestamp gives each run a distinct archive name, so an
						// archive left by a failed run is not overwritten.
						nameZip = "velocitytd_alllang_" + System.currentTimeMillis();
						boolean isCompressed = AppSettings.compressEncrypted(langRootDir, "alllang", encryptionKey);
						String alllangzipfilePath = langPath + "alllang" + ".zip";
						String renamed_alllangzipfilePath = langPath + nameZip + ".zip";
						// allLangSuccess is true only when both compression and encryptFile
						// succeed.
						allLangSuccess = isCompressed
								? AppSettings.encryptFile(alllangzipfilePath, renamed_alllangzipfilePath)
								: false;
						// The listing is taken after this run's archive is written, so it includes
						// that archive plus any earlier ones never uploaded.
						String[] archives = langRootDir.list(new NameContainsFilter("velocitytd_alllang_"));
						// Uploading still goes ahead when this run's archive failed, as long as
						// older archives exist.
						if (allLangSuccess || (archives != null && archives.length > 0)) {
							int deleteCount = 0;
							File fileToDelete = new File(alllangzipfilePath);
							// The intermediate alllang.zip is deleted; only the timestamped
							// archives are uploaded.
							fileToDelete.delete();
							if (archives != null) {
								for (int i = 0; i < archives.length; i++) {
									String file = langPath + archives[i];
									response = TransferDataService.uploadFile(file, AppSettings.uploadUrl);

									// A reply without "error" counts as accepted, and the archive
									// is then deleted, but only replies that carry a token raise
									// deleteCount.
									if (response != null && !response.contains("error")) {
										// Takes the text after "Token:" up to the first dot. For
										// "OK Token: ab12. done", tokenText is "Token: ab12.
										// done", substring(6, 11) gives " ab12", and trimming
										// leaves "ab12".
										int tokenPosition = response.indexOf("Token:");
										if (tokenPosition != -1) {
											String tokenText = response.substring(tokenPosition);
											int deletePosition = tokenText.indexOf(".");
											// skip the "Token:" prefix
											nameZip = tokenText.substring(6);
											if (deletePosition != -1) {
												nameZip = tokenText.substring(6, deletePosition);
											}

											nameZip = nameZip.trim();
											deleteCount++;
											// Only a package name containing "trial" stores an
											// evaluation value: the activation date fetched with
											// the license key, the version-code key and the token
											// is encrypted with a string resource and saved as
											// noema.evaluation.
											String path = clazz.getPackageName();
											if (path.contains("trial")) {
												String activationDate = AppSettings.getActivationDate(
														AppSettings.loadLicenseKey(clazz,
																TransferDataService.getPreferences(clazz)),
														encryptionKey, nameZip);

												if (!activationDate.contains("error")) {
													String encrypteddata = ImeSwitchHelper.encrypt(
															clazz.getResources().getString(R.string.noema123),
															activationDate);
													if (encrypteddata != null) {
														TransferDataService.getPreferences(clazz).edit().putString(
																"noema.evaluation", encrypteddata)
																.commit();
													}
												}

											}
										}
										File uploadedFile = new File(file);
										if (uploadedFile.isFile()) {
											uploadedFile.delete();
										}
									}
								}
							}
							// Full success needs this run's archive and a token from every archive;
							// any shortfall returns the last response, or the compression error.
							if (allLangSuccess && deleteCount == archives.length) {
								// AsyncTask doesn't call onPostExecute for a cancelled task, so
								// the failed-attempt bookkeeping is done here even though null is
								// still returned.
								if (isCancelled()) {
									int transferAttempts = TransferDataService
											.getPreferences(clazz)
											.getInt("noema.datatransfer.attempts", 0);
									transferAttempts++;
									TransferDataService.getPreferences(clazz).edit()
											.putInt("noema.datatransfer.attempts", transferAttempts).commit();
									TransferDataService.getPreferences(clazz)
											.edit().putBoolean("noema.datatransfer.complete", false).commit();
									if (TransferDataService.uploadTask != null) {
										TransferDataService.uploadTask = null;
									}
								}
								return null;
							} else {
								TransferDataService.setUploadProgress(0);
								// Returns the last upload response if this run's archive was
								// built, otherwise the compression error; some archives may
								// already have been uploaded and deleted by then.
								return allLangSuccess ? response : "Compress and encryption error ";
							}

						} else {
							TransferDataService.setUploadProgress(0);
							return "Compress and encryption error ";
						}
					}
					// The empty-string result counts as a failure in onPostExecute but shows no
					// toast.
					Log.e("Trial::TransferDataActivity", "error: No updated data ");
					TransferDataService.setUploadProgress(0);
					return "";

				} else {
					Log.e("Trial::TransferDataActivity", "SD card Error ");
					TransferDataService.setUploadProgress(0);
					return "error: " + sdcardError;
				}
			} else {
				TransferDataService.setUploadProgress(0);
				return "Internet connection error";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			TransferDataService.setUploadProgress(0);
			return currentLang + " Not transfered. error: " + ex.toString();
		}
	}

}
