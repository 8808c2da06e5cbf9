/*
 * Runs cost object collection for org 1, cost centers 903 and 904 and manufacturing org 2 over the
 * example data, which each test reloads into an empty store. The first test checks the single cost
 * object made, including its bill number, name and cost center, and then checks that a rerun adds
 * none. The second test gives collection a second scheme and checks that the two schemes together
 * still make only one.
 */
package kd.macc.cad.mservice.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;
import kd.macc.cad.common.dto.CollectReport;

class CostObjectCollectionTest {

    @Test
    void onlyTheMissingCostCenterAndProductGetsANamedCostObject() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        CostObjectContext first = new CostObjectCollection().collect(1L, List.of(903L, 904L), List.of(2L), null, "sca", new CollectReport("cad_costobject"));
        assertEquals(1, first.getAddNum());
        List<DynamicObject> made = Store.find("cad_costobject", new QFilter("originype", "=", "1"));
        assertEquals("CC904-M204", made.get(0).getString("billno"));
        assertEquals("Assembly workshop-Housing", made.get(0).getString("name"));
        assertEquals(904L, made.get(0).getLong("costcenter.id"));

        // A second run over the same store finds the cost object just made and adds nothing.
        CostObjectContext again = new CostObjectCollection().collect(1L, List.of(903L, 904L), List.of(2L), null, "sca", new CollectReport("cad_costobject"));
        assertEquals(0, again.getAddNum());
    }

    @Test
    void aCostObjectMadeForOneSchemeCountsAsExistingForTheNext() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        // Storing the CO1 scheme under id 1899 and number CO9 gives collection two schemes to run
        // over the same cost centers.
        DynamicObject second = Store.find("cad_collectconfig", new QFilter("number", "=", "CO1")).get(0);
        second.set("id", 1899L);
        second.set("number", "CO9");
        Store.save(second);

        assertEquals(1, new CostObjectCollection().collect(1L, List.of(903L, 904L), List.of(2L), null, "sca", new CollectReport("cad_costobject")).getAddNum());
        assertEquals(1, Store.find("cad_costobject", new QFilter("billno", "=", "CC904-M204")).size());
    }
}
