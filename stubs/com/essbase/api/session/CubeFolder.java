/*
 * Stand-in for the cube server (a whole engine, not rebuilt here), behind the IEssbase API.
 * The server is the folder named by essbase.cube.root (default "cubes") and answers on the host
 * named by essbase.cube.host (default "localhost"). Each sub-folder is an application; each
 * <cube>.csv in it is a cube whose header names the dimensions, the last column holding the value.
 * MDX: SELECT {set} ON COLUMNS, {set} ON ROWS FROM App.Cube [WHERE (tuple)], a set listing
 * members or (m1, m2) tuples, the value column's name standing for the measure; a cell is the sum
 * of the rows matching all its members, missing when none match.
 */
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

class CubeFolder implements IEssbase, IEssDomain {

    private static final Pattern MDX = Pattern.compile("\\s*SELECT\\s+(\\{.*?\\})\\s+ON\\s+COLUMNS\\s*,\\s*(\\{.*?\\})"
            + "\\s+ON\\s+ROWS\\s+FROM\\s+(\\S+?)(?:\\s+WHERE\\s+(\\(.*\\)))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private boolean signedOn;

    /**
     * Only a non-empty user name is checked. The password, token flag, user object and provider
     * are ignored in this stub, whereas the real API authenticates the credentials with the
     * server.
     */
    public IEssDomain signOn(String user, String password, boolean passwordIsToken, Object userObject,
                             String provider) throws EssException {
        if (user == null || user.isEmpty()) {
            throw new EssException("A user name is required to sign on");
        }
        signedOn = true;
        return this;
    }

    public boolean isSignedOn() {
        return signedOn;
    }

    public void signOff() {
        signedOn = false;
    }

    public IEssOlapServer getOlapServer(String serverName) {
        return new Server(serverName);
    }

    public IEssCubeView openCubeView(String viewName, String serverName, String application, String cube)
            throws EssException {
        Server server = new Server(serverName);
        server.connect();
        return new View(server.cube(application, cube));
    }

    private static File child(File dir, String name, String suffix) throws EssException {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().equalsIgnoreCase(name + suffix) && f.isDirectory() == suffix.isEmpty()) {
                return f;
            }
        }
        throw new EssException((suffix.isEmpty() ? "Application " : "Cube ") + name + " does not exist");
    }

    private static String bare(String name) {
        String n = name.trim();
        int dot = n.lastIndexOf("].[");
        if (dot >= 0) {
            n = n.substring(dot + 2);
        }
        return n.startsWith("[") && n.endsWith("]") ? n.substring(1, n.length() - 1) : n;
    }

    private static class Iter implements IEssIterator {
        private final IEssBaseObject[] items;

        Iter(List<? extends IEssBaseObject> items) {
            this.items = items.toArray(new IEssBaseObject[0]);
        }

        public IEssBaseObject[] getAll() {
            return items;
        }

        public int getCount() {
            return items.length;
        }

        public IEssBaseObject getAt(int index) {
            return items[index];
        }
    }

    private static class Server implements IEssOlapServer {
        private final String name;
        private boolean connected;

        Server(String name) {
            this.name = name;
        }

        public void connect() throws EssException {
            String host = name == null ? "" : name.contains("://") ? URI.create(name).getHost() : name.split(":")[0];
            if (!String.valueOf(host).equalsIgnoreCase(System.getProperty("essbase.cube.host", "localhost"))
                    || !root().isDirectory()) {
                throw new EssException("Cannot connect to cube server " + name);
            }
            connected = true;
        }

        public void disconnect() {
            connected = false;
        }

        public boolean isConnected() {
            return connected;
        }

        public IEssIterator getApplications() throws EssException {
            List<App> apps = new ArrayList<App>();
            File[] files = root().listFiles();
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    apps.add(new App(f));
                }
            }
            return new Iter(apps);
        }

        public IEssOlapApplication getApplication(String app) throws EssException {
            return new App(child(root(), app, ""));
        }

        Cube cube(String app, String cube) throws EssException {
            return new Cube(child(child(root(), app, ""), cube, ".csv"));
        }

        private static File root() {
            return new File(System.getProperty("essbase.cube.root", "cubes"));
        }
    }

    private static class App implements IEssOlapApplication {
        private final File dir;

        App(File dir) {
            this.dir = dir;
        }

        public String getName() {
            return dir.getName();
        }

        public IEssIterator getCubes() {
            List<Cube> cubes = new ArrayList<Cube>();
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".csv")) {
                    cubes.add(new Cube(f));
                }
            }
            return new Iter(cubes);
        }
    }

    private static class Cube implements IEssCube {
        private final File file;
        private final List<String> dimensions = new ArrayList<String>();
        private String measure;
        private final List<String[]> members = new ArrayList<String[]>();
        private final List<Double> values = new ArrayList<Double>();

        Cube(File file) {
            this.file = file;
        }

        public String getName() {
            return file.getName().substring(0, file.getName().length() - 4);
        }

        void load() throws EssException {
            try (Reader in = new FileReader(file)) {
                List<CSVRecord> records = CSVFormat.DEFAULT.parse(in).getRecords();
                for (int i = 0; i < records.get(0).size() - 1; i++) {
                    dimensions.add(records.get(0).get(i).trim());
                }
                measure = records.get(0).get(dimensions.size()).trim();
                for (CSVRecord r : records.subList(1, records.size())) {
                    String[] m = new String[dimensions.size()];
                    for (int i = 0; i < m.length; i++) {
                        m[i] = r.get(i).trim();
                    }
                    members.add(m);
                    values.add(Double.valueOf(r.get(m.length).trim()));
                }
            } catch (IOException | RuntimeException e) {
                throw new EssException("Cannot read cube " + getName() + ": " + e.getMessage());
            }
        }

        Member member(String text) throws EssException {
            String name = bare(text);
            if (name.equalsIgnoreCase(measure)) {
                return new Member(measure, -1, measure);
            }
            for (String[] row : members) {
                for (int d = 0; d < row.length; d++) {
                    if (row[d].equalsIgnoreCase(name)) {
                        return new Member(row[d], d, dimensions.get(d));
                    }
                }
            }
            throw new EssException("Unknown member " + name);
        }
    }

    private static class Member implements IEssMdMember {
        final String name;
        final int dimension;
        final String dimensionName;

        Member(String name, int dimension, String dimensionName) {
            this.name = name;
            this.dimension = dimension;
            this.dimensionName = dimensionName;
        }

        public String getName() {
            return name;
        }

        public IEssMdMember getDimension() {
            return new Member(dimensionName, dimension, dimensionName);
        }
    }

    private static class Axis implements IEssMdAxis {
        final List<Member[]> tuples = new ArrayList<Member[]>();
        final boolean slicer;

        Axis(Cube cube, String set, boolean slicer) throws EssException {
            this.slicer = slicer;
            String body = set.trim().substring(1, set.trim().length() - 1);
            Matcher m = Pattern.compile("\\(([^)]*)\\)|([^,()]+)").matcher(body);
            while (m.find()) {
                String tuple = m.group(1) != null ? m.group(1) : m.group(2);
                if (tuple.trim().isEmpty()) {
                    continue;
                }
                String[] parts = tuple.split(",");
                Member[] t = new Member[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    t[i] = cube.member(parts[i]);
                }
                tuples.add(t);
            }
            if (tuples.isEmpty()) {
                throw new EssException("Empty set " + set);
            }
        }

        public boolean isSlicerAxis() {
            return slicer;
        }

        public int getTupleCount() {
            return tuples.size();
        }

        public IEssMdMember[] getAllTupleMembers(int tuple) {
            return tuples.get(tuple);
        }
    }

    private static class View implements IEssCubeView, IEssOpMdxQuery, IEssMdDataSet {
        private final Cube cube;
        private String query;
        private Axis[] axes;
        private Double[] cells;

        View(Cube cube) {
            this.cube = cube;
        }

        public IEssOpMdxQuery createIEssOpMdxQuery() {
            return this;
        }

        /**
         * Only the query text is kept. The dataless, restricted-data, cell-attribute and
         * member-identifier options are ignored in this stub, while the real API applies them to
         * the result.
         */
        public void setQuery(boolean dataless, boolean hideRestrictedData, String query, boolean needCellAttributes,
                             EEssMemberIdentifierType memberIdentifierType) {
            this.query = query;
        }

        public void performOperation(IEssOpMdxQuery operation) throws EssException {
            Matcher m = MDX.matcher(query == null ? "" : query);
            if (!m.matches()) {
                throw new EssException("Cannot parse MDX query: " + query);
            }
            String[] from = m.group(3).split("\\.");
            if (from.length != 2 || !bare(from[0]).equalsIgnoreCase(cube.file.getParentFile().getName())
                    || !bare(from[1]).equalsIgnoreCase(cube.getName())) {
                throw new EssException("The query does not name the open cube: " + m.group(3));
            }
            cube.load();
            Axis columns = new Axis(cube, m.group(1), false);
            Axis rows = new Axis(cube, m.group(2), false);
            Axis slicer = m.group(4) == null ? null : new Axis(cube, "{" + m.group(4) + "}", true);
            axes = slicer == null ? new Axis[] {columns, rows} : new Axis[] {slicer, columns, rows};
            cells = new Double[columns.tuples.size() * rows.tuples.size()];
            for (int r = 0; r < rows.tuples.size(); r++) {
                for (int c = 0; c < columns.tuples.size(); c++) {
                    List<Member> filter = new ArrayList<Member>(Arrays.asList(columns.tuples.get(c)));
                    filter.addAll(Arrays.asList(rows.tuples.get(r)));
                    if (slicer != null) {
                        filter.addAll(Arrays.asList(slicer.tuples.get(0)));
                    }
                    cells[r * columns.tuples.size() + c] = sum(filter);
                }
            }
        }

        private Double sum(List<Member> filter) {
            Double total = null;
            rows:
            for (int i = 0; i < cube.members.size(); i++) {
                for (Member f : filter) {
                    if (f.dimension >= 0 && !cube.members.get(i)[f.dimension].equalsIgnoreCase(f.name)) {
                        continue rows;
                    }
                }
                total = (total == null ? 0 : total) + cube.values.get(i);
            }
            return total;
        }

        public IEssMdDataSet getMdDataSet() {
            return this;
        }

        public void close() {
            axes = null;
        }

        public IEssMdAxis[] getAllAxes() {
            return axes;
        }

        public boolean isMissingCell(int index) {
            return cells[index] == null;
        }

        /**
         * No cell is ever reported as no-access in this stub, unlike a real server, which marks
         * cells the user's security does not allow.
         */
        public boolean isNoAccessCell(int index) {
            return false;
        }

        public String getFormattedValue(int index) {
            return null;
        }

        public double getCellValue(int index) {
            return cells[index];
        }
    }
}
