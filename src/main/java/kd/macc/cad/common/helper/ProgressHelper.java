package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;

/** Progress of long runs, registered by the page that shows it under a progress id. */
public final class ProgressHelper {
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();

    private ProgressHelper() {
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        return progressId == null ? null : PROGRESS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        PROGRESS.put(progressId, param);
    }

    /**
     * A collection step's progress: complete is set to nowComplete, or raised by it when isAddNum;
     * a nonzero total replaces the stored one; -1 means done (complete = total). Nothing is done
     * when no record is registered under the id.
     */
    public static void refreshProgress(String progressId, String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        paramDto.setComplete(isAddNum ? paramDto.getComplete() + nowComplete : nowComplete);
        if (total != 0) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "ProgressHelper_0", "macc-cad-common"));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        setProgressParam(progressId, paramDto);
    }

    /** Shows the error as the record's operation content. */
    public static void showError(String progressId, String errorMsg) {
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto != null) {
            paramDto.setOpContent(errorMsg);
        }
    }
}
