/*
 * Checks that rolling back a set of patch IDs does not break up a bundle patch recorded under the
 * home's patch storage location. validate treats each subdirectory holding a bundle.xml as a
 * bundle, reads its member IDs for the requested target type through getBundlePatchIDs, and emits
 * one ValidationResult per requested ID found in each bundle. An ID fails when the bundle has
 * members that the request leaves out, and an ID found in no bundle gets a success result with no
 * bundle ID.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;

public class BundlePatchRollbackValidator {
	/**
	 * Example: with a bundle B listing [1, 2, 3] and idList [1, 2], the leftover list is [3], so
	 * IDs 1 and 2 each get a FAILURE result naming B and the missing ID 3; with idList [1, 2, 3]
	 * all three pass.
	 */
	public List<ValidationResult> validate(List<String> idList,
			String oracleHome, String targetType) {
		List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();

		String opatchautostorageLoc = OPatchAutoBinaryHelper
				.getOPatchAutoStorageLocation(oracleHome);
		File opatchautostorageLoc_directory = new File(opatchautostorageLoc);
		// Records each requested ID matched in any bundle so that the final loop adds a plain
		// success only for IDs that no bundle contains.
		List<String> validatedPatchList = new ArrayList<String>();
		if (opatchautostorageLoc_directory.exists()) {
			File[] patchDir_list = opatchautostorageLoc_directory
					.listFiles(new BundlepatchFilter());

			for (File patchDir : patchDir_list) {
				String bundlePatchID = patchDir.getName();
				OACLogger.debug("Found bundle xml with ID ::" + bundlePatchID);
				List<String> patchIDList = getBundlePatchIDs(patchDir.getAbsolutePath(), targetType);
				for (String rollbackId : idList) {
					if(patchIDList.contains(rollbackId)){
						// The bundle check depends only on the bundle and the whole request, so
						// every requested ID in the same bundle gets the same outcome; an ID in
						// several bundles gets one result per bundle.
						if (idList.containsAll(patchIDList) == false){
							List<String> tempList = new ArrayList<String>(patchIDList);			
							tempList.removeAll(idList);
							String reason = "Dependent patch ids " + tempList + " are missing in rollback patch id list, as patch id supplied is part of bundle patch "
									+ bundlePatchID;
							validationResultList
									.add(new ValidationResult(
											rollbackId,
											bundlePatchID,
											ValidationResult.FAILURE, 
											reason));
							validatedPatchList.add(rollbackId);							
							OACLogger.debug("Validation failed for patch ID::" + rollbackId);
						}
						else{
							validatedPatchList.add(rollbackId);
							validationResultList
									.add(new ValidationResult(
											rollbackId,
											bundlePatchID,
											ValidationResult.SUCCESS,
											""));
						}
					}
				}
			}
		}
		// IDs not part of any scanned bundle, or all IDs when the storage directory is absent,
		// pass with a null bundle ID.
		for(String patchId : idList){
			if(validatedPatchList.contains(patchId) == false){
				validationResultList
				.add(new ValidationResult(
						patchId,
						null,
						ValidationResult.SUCCESS,
						""));
			}
		}
		return validationResultList;

	}

	/**
	 * A non-null targetType limits the bundle.xml read to that one type and returns its ID list; a
	 * null type merges the lists of every type into one list.
	 */
	private List<String> getBundlePatchIDs(String bundlePatchLoc,
			String targetType) {
		List<String> patchIDList = new ArrayList<String>();
		List<String> target_typeList = null;
		if(null!=targetType){
			target_typeList = new ArrayList<String>();
			target_typeList.add(targetType);
		}
		
		PatchAnalyzer analyzer = new PatchAnalyzer();
		try {
			Map<String, List<String>> bundle_entries = analyzer.getPatchIDSFromBundleXML(bundlePatchLoc, target_typeList);
			if(bundle_entries.size() > 0){
					if(targetType!=null)
						patchIDList = bundle_entries.get(targetType);
					else{
						for(String key : bundle_entries.keySet()){
							List<String> list = bundle_entries.get(key);
							patchIDList.addAll(list);
						}
					}
			}
		} catch (Exception e) {
			OACLogger.severe("Retrieving patch ID from bundle xml failed due to " + e.getLocalizedMessage());
		}
		return patchIDList;

	}

	/**
	 * Accepts only directories that directly contain a bundle.xml file, which marks them as bundle
	 * patches.
	 */
	private class BundlepatchFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory()
					&& (new File(pathname, "bundle.xml").exists());
		}

	}

	/**
	 * Result for one requested ID; status is SUCCESS or FAILURE, and failureReason is empty on
	 * success.
	 */
	public class ValidationResult {
		private static final byte SUCCESS = 0;
		private static final byte FAILURE = 1;
		private String patchID;
		private byte status = SUCCESS;
		private String failureReason = null;
		private String bundlePatchID = null;

		public ValidationResult(String patchID, String bundlePatchID, byte status, String reason) {
			this.patchID = patchID;
			this.bundlePatchID = bundlePatchID;
			this.status = status;
			this.failureReason = reason;
		}

		public String getPatchId() {
			return this.patchID;
		}
		
		public String getBundlePatchId(){
			return this.bundlePatchID;
		}

		public boolean isPassed() {
			return (this.status == SUCCESS);
		}

		public String getFailureReason() {
			return this.failureReason;

		}

	}

}
