/*
 * Wrapper that holds an array of AllObjects with a total count, and converts between that array
 * and a list.
 */
package pl.pelvovik.models;

import java.util.Arrays;
import java.util.List;

public class AllObjectsApi {
    private AllObjects[] Objects;
    private int OverallCount = 0;

    public List<AllObjects> getRouteObjects() {
        // Null and empty arrays both give null rather than an empty list, so callers must
        // null-check; otherwise the result is a fixed-size view over the array.
        if (Objects != null && Objects.length > 0)
            return Arrays.asList(Objects);
        else
            return null;
    }

    public int getOverallCount() {
        return OverallCount;
    }

    public AllObjects[] getObjects() {
        return Objects;
    }

    /**
     * Copies the list into a new array of the same size; a null list throws, and OverallCount is
     * left as it was.
     */
    public void setObjects(List<AllObjects> allObjectsList) {
        int i = 0;
        AllObjects[] allObjectsArr = new AllObjects[allObjectsList.size()];
        for (AllObjects allObjects : allObjectsList){
            allObjectsArr[i++] = allObjects;
        }
        this.Objects = allObjectsArr;
    }
}
