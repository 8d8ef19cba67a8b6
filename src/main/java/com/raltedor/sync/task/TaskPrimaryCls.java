/*
 * Pulls server-side changes for one data class into the local database, either page by page as
 * JSON rows or as zipped SQL packages, and refreshes single objects on demand. performSync picks
 * the mode, then calls the chosen loader, which calls itself while the server reports more
 * objects, and finally calls after(). Both loaders resume from the last sync date stored per class
 * in TasksDb and save the new date only after a batch is applied. The shared iteration counter
 * caps each run at 100 rounds. getRiashopChange rebuilds the children of one object through other
 * task classes found by name.
 */
package com.raltedor.sync.task;

import android.content.Context;

import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.DatabaseException;
import com.raltedor.components.exceptions.LockException;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.Cache;
import com.raltedor.includes.Const;
import com.raltedor.includes.catalog.ProductsDb;
import com.raltedor.includes.catalog.prd.PrdDepositsDb;
import com.raltedor.includes.database.Database;
import com.raltedor.includes.other.ConfigDb;
import com.raltedor.includes.other.ImagesDb;
import com.raltedor.includes.other.SearchDb;
import com.raltedor.includes.other.SyncDb;
import com.raltedor.includes.other.TasksDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.HttpLoader;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsZip;
import com.raltedor.includes.users.UsersAddressDb;
import com.raltedor.sync.task.export.ExportTask;
import com.raltedor.sync.task.orders.OrdersTask;
import com.raltedor.sync.task.users.UsersTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for sync tasks whose objects arrive as rows parsed by parseLine or as bulk SQL, keyed by
 * cls_id and up to three ids per object.
 */
@SuppressWarnings("WeakerAccess")
public abstract class TaskPrimaryCls extends TaskCls {

    /**
     * Counts the rounds of the current sync run; both loaders stop once it passes 100, which
     * bounds their self-calls even if the server keeps reporting remaining objects.
     */
    private int iteration = 0;

    public void performSync(Context mContext) throws Exception {

        Tools.log("Lancement tache : " + tsk_name);
        // Reset on each run so the 100-round cap applies per sync, not per object lifetime.
        iteration = 0;
        //bulk si la tache l'exige ou tant que la première synchronisation n'est pas terminée
        Boolean use_bulk = TasksDb.isBulk(cls_id) || (ConfigDb.getInt("sync_is_complete", 0, false) == 0 && TasksDb.isBulkFirstSync(cls_id));
        // For classes 2 and 4 the stored bulk settings are replaced entirely: bulk is used only
        // when UsersTask or OrdersTask report everything unlocked.
        switch (cls_id) {
            case 2:
                use_bulk = UsersTask.areAllUnlocked();
                break;
            case 4:
                use_bulk = OrdersTask.areAllUnlocked();
                break;

        }
        if (use_bulk)
            getRiashopListInBulk();
        else
            getRiashopList();
        // Runs once, after all recursive rounds have returned or thrown.
        after();
    }

    protected void getRiashopList() throws NetworkException, Exception {

        // Counted before the cls_id check, so even a no-op call uses up a round.
        iteration++;
        if (iteration > 100) return;

        if (cls_id == 0) return;

        int id = 0, id_1 = 0, id_2 = 0;
        String date = null;
        // A null date sends an empty date parameter, which asks the server for the list from the
        // start.
        Date dat = TasksDb.getDateLastObjSync(cls_id);
        HttpLoader riashopLoader = new HttpLoader("/devices/sync/", "GET");
        riashopLoader.addParameter("cls_id", cls_id);
        riashopLoader.addParameter("date", dat != null ? Strings.convertDateJavaToEN(dat) : "");
        JSONObject resp = riashopLoader.loadObject();
        if (resp.getString("result").equals("false"))
            throw new Exception("Erreur chargement " + tsk_name + " : " + resp.getString("message"));

        JSONObject content = resp.getJSONObject("content");
        JSONArray data = content.getJSONArray("data");
        // Total number of objects still pending on the server, compared below with the size of
        // this page.
        int translateLangCount = content.getInt("count");

        Boolean jsonerror = false;
        try {
            // An empty page leaves through the NetworkException handler and reaches the caller as
            // "Connexion indisponible", not as a logged error.
            if (data.length() == 0) throw new NetworkException("Liste vide.");

            // While an identifier change is pending for this class, nothing is applied; the
            // DatabaseException is logged and stops further rounds.
            List<FdvContentValues> switchs = SyncDb.getInstance().get_switch(cls_id);
            if (switchs.size() > 0)
                throw new DatabaseException("Un changement d'identifiant est en cours pour la classe : " + cls_id);

            for (int i = 0; i < data.length(); ++i) {
                JSONObject line = data.getJSONObject(i);
                id = line.getInt("id");
                id_1 = line.has("id_1") ? line.getInt("id_1") : 0;
                id_2 = line.has("id_2") ? line.getInt("id_2") : 0;
                // Any row that fails to parse aborts the batch before the date is saved, so the
                // next run asks again from the previous date.
                if (!parseLine(id, id_1, id_2, line.optJSONObject("content")))
                    throw new DatabaseException("Echec parseline : " + cls_id + " : " + id + " " + id_1 + " " + id_2);
                // Only the date of the last row is kept; rows are assumed to come in date order,
                // so it becomes the new resume point.
                date = line.getString("date");
            }

            //Mise à jour de la date de synchro
            if (date != null) {
                if (!Strings.isDate(date))
                    throw new Exception("La date fourni par Riashop n'est pas valide");
                // Stored only after every row of the page succeeded.
                if (!TasksDb.setDateLastObjSync(cls_id, Strings.convertDateEnToJava(date)))
                    throw new DatabaseException("Erreur de mise à jour de la date sur la tache : " + date + " : " + cls_id + " : " + id + " " + id_1 + " " + id_2);
            }
        } catch (NetworkException ne) {
            throw new NetworkException("Connexion indisponible");
        } catch (LockException le) {
            // Lock and other errors are logged, not thrown, and setting jsonerror stops the
            // follow-up request.
            Tools.log(tsk_name, "Sync " + tsk_name, le, Tools.LG_GRAVITY_WARNING);
            jsonerror = true;
        } catch (Exception e) {
            Tools.log(tsk_name, "Sync " + tsk_name, e, Tools.LG_GRAVITY_ERROR);
            jsonerror = true;
        }


        //on relance tant qu'il reste des lignes à recevoir
        int count = data.length();
        // Example: count 250 with 100 rows in this page gives 150 > 0, so another page is fetched
        // from the newly saved date; once the two are equal, recursion ends.
        if (!jsonerror && (translateLangCount - count > 0)) getRiashopList();

    }


    protected void getRiashopListInBulk() throws NetworkException, Exception {

        // Bulk mode needs db_instance; without it the run fails outright instead of falling back
        // to paging.
        if (db_instance == null)
            throw new Exception("La classe ne permet pas la synchronisation bulk " + tsk_name);
        System.gc();
        iteration++;
        if (iteration > 100) return;
        if (cls_id == 0) return;
        Date dat = TasksDb.getDateLastObjSync(cls_id);


        // The bulk URL is built by hand with tenant and account tokens instead of going through
        // HttpLoader parameters.
        String url = Const.get_api_url() + "/devices/sync_bulk/" + "?logtoken=" + Authenticator.getTenantToken() + "&token=" + Authenticator.getAccountToken();

        url += "&db=281";
        url += "&cls_id=" + this.cls_id;
        url += "&" + String.format("%s=%s", URLEncoder.encode("date", "UTF-8"), URLEncoder.encode(dat != null ? Strings.convertDateJavaToEN(dat) : ""), "UTF-8");

        String file;
        //On commence par télécharger le fichier
        file = HttpLoader.loadZip(url);
        // An empty path means no package was downloaded; the round ends quietly without saving a
        // date or recursing.
        if (file.equals("")) return;

        String content;
        int translateLangCount = 0, count_in_package = 0;
        Boolean jsonerror = false;
        try {

            // header.json carries the resume date, the total pending count and the count in this
            // package; all three are required.
            JSONObject header = new JSONObject(ToolsZip.getEntryContent(file, "header.json"));
            if (header == null || !header.has("last_date"))
                throw new Exception("Le fichier header ne contient pas la date du dernière objet.");
            if (!header.has("count"))
                throw new Exception("Le fichier header ne contient pas le nombre d'objet.");
            if (!header.has("count_in_package"))
                throw new Exception("Le fichier header ne contient pas le nombre d'objet dans le paquet.");


            translateLangCount = header.getInt("count");
            count_in_package = header.getInt("count_in_package");
            // Entry names shared by every class; the switch adds class-specific entries, each read
            // as name.sql and name_del.sql.
            List<String> files = new ArrayList<>();
            files.add("obj");
            files.add("field_values");
            files.add("note_values");
            files.add("doc_values");
            files.add("search");
            switch (this.cls_id) {
                case 27:
                    files.add("products");
                    break;
                case 1:
                    files.add("classify");
                    files.add("colisage");
                    files.add("child");
                    files.add("parent");
                    files.add("image");
                    files.add("options");
                    files.add("opt-prd");
                    files.add("prd-nomen");
                    files.add("srv-unavailable");
                    break;
                case 29:
                case 60:
                    files.add("products");
                    break;
                case 2:
                    files.add("address");
                    files.add("payment");
                    break;
                case 4:
                    files.add("products");
                    files.add("prd-promo");
                    break;
                case 3:
                    files.add("hierarchy");
                    files.add("sort");
                    break;
                case 45:
                    files.add("conditions");
                    break;
            }


            // The "_del" pass runs over all entries before the plain pass, so deletions are
            // applied before inserts and updates.
            List<String> ext = new ArrayList<>();
            ext.add("_del");
            ext.add("");

            for (String e : ext) {
                for (String f : files) {
                    Tools.log(tsk_name + " : Traitement du fichier : " + f + e);
                    content = ToolsZip.getEntryContent(file, f + e + ".sql");
                    // For the search entry, search rows of every id listed in ids.json are removed
                    // before that entry's SQL runs, in both passes.
                    if (f.equals("search")) {
                        JSONArray ids = new JSONArray(ToolsZip.getEntryContent(file, "ids.json"));
                        ArrayList<Integer> lines = new ArrayList<>();
                        for (int i = 0; i < ids.length(); i++) lines.add(ids.getJSONArray(i).getInt(0));
                        SearchDb.getInstance().del(cls_id, lines);
                    }

                    if (content.equals("") || content == null) continue;
                    // Each entry holds several statements joined by the _$$$_ marker; blank pieces
                    // are skipped and each remaining piece is executed on its own.
                    for (String request : content.split("_\\$\\$\\$_"))
                        if (!request.trim().equals("")) Database.getBdd().execSQL(request);
                }
            }


            switch (cls_id) {

                case 1:
                    // For products, availability of the ids in ids.json is recomputed against
                    // every row returned by PrdDepositsDb.
                    ArrayList<Integer> lines = new ArrayList<>();
                    JSONArray ids = new JSONArray(ToolsZip.getEntryContent(file, "ids.json"));
                    for (int i = 0; i < ids.length(); i++) {
                        lines.add(ids.getJSONArray(i).getInt(0));
                    }
                    List<FdvContentValues> grids = PrdDepositsDb.getInstance().get();
                    for (FdvContentValues grid : grids)
                        ProductsDb.getInstance().refresh_prd_availability(lines, grid.getAsInteger("id"));
                    break;
                case 71:
                    // Each ids.json entry is a pair; the first values are collected in full and
                    // the second values without duplicates. Example: [[5,1],[6,1],[7,2]] gives
                    // lines1 [5,6,7] and lines2 [1,2], so availability is refreshed twice, each
                    // time for all three ids.
                    ArrayList<Integer> lines1 = new ArrayList<>();
                    ArrayList<Integer> lines2 = new ArrayList<>();
                    JSONArray ids_del = new JSONArray(ToolsZip.getEntryContent(file, "ids.json"));
                    for (int i = 0; i < ids_del.length(); i++) {
                        JSONArray line = ids_del.getJSONArray(i);
                        lines1.add(line.getInt(0));
                        if (!lines2.contains(line.getInt(1))) lines2.add(line.getInt(1));
                    }
                    for (int line : lines2)
                        ProductsDb.getInstance().refresh_prd_availability(lines1, line);
                    break;
                case 42:
                    // ids_del.json lists ids whose image files are removed for every configured
                    // size; an empty entry skips this.
                    String links_del = ToolsZip.getEntryContent(file, "ids_del.json");
                    if (!links_del.equals("")) {
                        JSONArray json_links_del = new JSONArray(links_del);
                        for (int itar = 0; itar < json_links_del.length(); ++itar)
                            for (String s : ImagesDb.getInstance().sizes) {
                                File f = new File(ImagesDb.getInstance().imgPath(json_links_del.getJSONArray(itar).getInt(0), s));
                                f.delete();
                            }
                    }
                    break;
                case 2:
                    // Addresses returned by get_adr_whithout_proj are written back through upd_row
                    // one by one.
                    List<FdvContentValues> adrs = UsersAddressDb.getInstance().get_adr_whithout_proj();
                    if (adrs != null) {
                        for (FdvContentValues adr : adrs) {
                            UsersAddressDb.getInstance().upd_row(adr.getValues());
                        }
                    }
                    break;
                case 45:
                    // Cached prices and promotions are dropped so later reads use the new data.
                    Cache.prices.clear();
                    Cache.promo_cache.clear();
                    break;
            }

            // The resume date is stored only after all SQL and post-processing succeeded.
            if (!TasksDb.setDateLastObjSync(cls_id, Strings.convertDateEnToJava(header.getString("last_date"))))
                throw new DatabaseException("Erreur de mise à jour de la date sur la tache : " + header.getString("last_date") + " : " + cls_id);

        } catch (Exception e) {
            // Every failure, including a missing header field, is rethrown with the class id and
            // message; it is not logged here.
            throw new Exception("Erreur lors de l'import bulk " + tsk_name + " : " + cls_id + " : " + e.getMessage());
        } finally {
            //On détruit le fichier
            File f = new File(file);
            // The downloaded zip is removed whether the import succeeded or not.
            if (f.exists()) f.delete();
        }
        // Another package is requested while the total exceeds the package count, or whenever the
        // header count is 99999.
        if (!jsonerror && ((translateLangCount - count_in_package > 0) || translateLangCount == 99999))
            getRiashopListInBulk();

    }

    /**
     * Refreshes the children of one object from the server and returns true only when the server
     * answered with at least one class entry, even if some entries failed; any outer error is
     * logged and yields false.
     */
    public Boolean getRiashopChange(int obj_id, int obj_id_1, int obj_id_2) {

        String thread_name = Thread.currentThread().getName();
        // The thread is renamed for the call and its former name is restored at the end, after the
        // outer catch.
        Thread.currentThread().setName("SyncService");
        Boolean ret = false;
        try {
            // Pending local changes for the listed export classes are sent before asking the
            // server for fresh content.
            if (export_cls_ids.size() > 0) new ExportTask(true, export_cls_ids); //Exporte les éléments non synchronisé
            HttpLoader refreshLoader = new HttpLoader("/devices/refresh/", "GET");
            refreshLoader.addParameter("cls_id", cls_id);
            refreshLoader.addParameter("obj_id", obj_id);
            if (obj_id_1 > 0) refreshLoader.addParameter("obj_id_1", obj_id_1);
            if (obj_id_2 > 0) refreshLoader.addParameter("obj_id_2", obj_id_2);
            JSONObject resp = refreshLoader.loadObject();
            if (!resp.getString("result").equals("false")) {

                // Each element holds a class id under "cls" and that class's rows under "content".
                JSONArray content_array = resp.getJSONArray("content"); // cls => content
                if (content_array.length() > 0) {
                    for (int i = 0; i < content_array.length(); i++) {

                        JSONObject line = null;
                        line = content_array.getJSONObject(i);
                        String name = "";
                        try {
                            // A class with a pending identifier change is skipped; the exception
                            // is logged and the loop moves to the next entry.
                            List<FdvContentValues> switchs = SyncDb.getInstance().get_switch(line.getInt("cls"));
                            if (switchs != null && switchs.size() > 0)
                                throw new DatabaseException("Un changement d'identifiant est en cours pour la classe : " + line.getInt("cls"));

                            List<FdvContentValues> tasks = TasksDb.get(line.getInt("cls"));
                            if (tasks.size() == 0) throw new ClassNotFoundException("Tache introuvable dans la base locale : " + line.getInt("cls"));
                            FdvContentValues task = tasks.get(0);
                            name = task.getAsString("name");
                            String pckg = task.getAsString("package");
                            // Example: name "Orders" with package "orders" resolves to
                            // com.raltedor.sync.task.orders.OrdersTask; with an empty package the
                            // class sits directly in com.raltedor.sync.task.
                            String taskClass = "com.raltedor.sync.task." + name + "Task";
                            if (!pckg.equals(""))
                                taskClass = "com.raltedor.sync.task." + pckg + "." + name + "Task";
                            Object objectClass = Class.forName(taskClass).newInstance();
                            // Existing children of the parent are deleted first, then the server
                            // rows are parsed in; parsing starts only if every deletion succeeded.
                            if (((TaskPrimaryCls) objectClass).DelFromParent(obj_id, obj_id_1, obj_id_2)) {
                                JSONArray content = line.getJSONArray("content");
                                for (int l = 0; l < content.length(); ++l) {

                                    JSONObject cont_line = content.getJSONObject(l);
                                    int id1 = cont_line.getInt("id");
                                    int id1_1 = cont_line.has("id_1") ? cont_line.getInt("id_1") : 0;
                                    int id1_2 = cont_line.has("id_2") ? cont_line.getInt("id_2") : 0;
                                    if (!((TaskPrimaryCls) objectClass).parseLine(id1, id1_1, id1_2, cont_line.optJSONObject("content")))
                                        throw new DatabaseException("echec parseline");
                                }
                            } else
                                throw new DatabaseException("echec del from parent");
                        } catch (ClassNotFoundException e) {
                            // Each catch only logs, so one failing class never stops the other
                            // entries.
                            Tools.log("Fichier non trouvé pour la tache : " + name);
                        } catch (NetworkException ne) {
                            Tools.log("SyncAdapter", "Erreur de sync pour la tache : " + name, ne, Tools.LG_GRAVITY_WARNING);
                        } catch (LockException le) {
                            Tools.log("SyncAdapter", "Erreur de sync pour la tache : " + name, le, Tools.LG_GRAVITY_WARNING);
                        } catch (Exception e) {
                            Tools.log("SyncAdapter", "Erreur de sync pour la tache : " + name, e);
                        }
                    }
                    ret = true;
                }

            } else {
                throw new Exception("riashop result false : " + resp.getString("message"));
            }
        } catch (Exception ex) {
            Tools.log("Sync refresh", "obj" + tsk_name + " : " + obj_id + " : " + obj_id_1 + " : " + obj_id_2, ex);
        }
        Thread.currentThread().setName(thread_name);
        return ret;
    }


    /**
     * Deletes every child returned by getByParent through delLine, using its obj_0, obj_1 and
     * obj_2 values. A null or empty list counts as success. The first failed deletion returns
     * false at once and leaves later children in place.
     */
    public Boolean DelFromParent(int id_parent, int id_parent_1, int id_parent_2) throws Exception {
        List<FdvContentValues> children = getByParent(id_parent, id_parent_1, id_parent_2);
        if (children != null && children.size() > 0)
            for (FdvContentValues child : children)
                if (!delLine(child.getAsInteger("obj_0"), child.getAsInteger("obj_1"), child.getAsInteger("obj_2")))
                    return false;
        return true;
    }
}
