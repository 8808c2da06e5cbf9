package kd.macc.cad.mservice.api;

import java.util.Map;

/** Public service call: imports, allocates and confirms the manufacturing fee bills of one type. */
public interface MfgAllocService {

    Map<String, String> doImportMfgAlloc(String importDto, String entityName);
}
