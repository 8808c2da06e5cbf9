package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
}
