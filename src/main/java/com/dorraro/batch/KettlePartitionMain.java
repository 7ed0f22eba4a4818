/*
 * Splits a delimited data file into one output file per partition by building and running a
 * Pentaho Kettle transformation. Options are parsed into instance fields. Each job then adds a
 * pipeline of steps to a TransMeta: read the data, sort it, optionally inner-join it with a sorted
 * partition file, compute a per-row file name, and write each row to that file. With --job-list,
 * every job line adds its own pipeline to one shared TransMeta, and all of them run as a single
 * transformation. Optionally, the transformation is saved as a .ktr file, and header-only files
 * are created for partitions that received no rows.
 */
package com.dorraro.batch;

import com.dorraro.batch.util.CsvFileReader;
import com.dorraro.batch.util.FileUtils;
import com.dorraro.batch.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.csvinput.CsvInputMeta;
import org.pentaho.di.trans.steps.mergejoin.MergeJoinMeta;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesScript;
import org.pentaho.di.trans.steps.sort.SortRowsMeta;
import org.pentaho.di.trans.steps.textfileinput.TextFileInputField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;
import org.pentaho.di.trans.steps.textfileoutput.TextFileOutputMeta;

public class KettlePartitionMain {
    /**
     * Placeholder in the destination path that is replaced by each row's partition id, both in the
     * generated script and in writeMissingPartitionFiles.
     */
    private final static String PARTITION_TAG = "%PARTITION_ID%";

    private boolean _loggingDisabled = false;
    private String _loggerConfigFile = null;
    private String _dataFilePath = null;
    private String _partitionFilePath = null;
    private String _partitionColumn = null;
    private String _delim = ",";
    private String _destFilePath = null;
    private boolean _fixFileNames = false;
    private String _kettleOutputPath = null;
    private boolean _append = false;
    private boolean _writeMissingFiles = false;
    private String _jobListFile = null;
    private List<String[]> _jobParams = null;

    /**
     * Designer canvas position for the next step. Each call to buildDataPartitionJob resets it to
     * the origin.
     */
    private int _nextX = 0;
    private int _nextY = 0;
    /**
     * Incremented once per buildDataPartitionJob call and appended to every step name, so that
     * steps from successive jobs in one shared transformation get different names.
     */
    private int _instanceCount = 0;

    /**
     * Kettle needs KETTLE_HOME before init. When none is configured, a temporary directory is used
     * and deleted in the finally block. System.exit in the finally block makes the exit code 0
     * only when run returns true; any thrown error or a failed run gives 1.
     */
    public static void main(final String[] args) throws IOException {
        final String kettleHome = getKettleHome();
        final File kettleHomeDir = (null != kettleHome) ? new File(kettleHome) : Files.createTempDirectory("partition-util-").toFile();
        System.setProperty("KETTLE_HOME", kettleHomeDir.getAbsolutePath());

        int exitCode = 1;
        try {
            KettleEnvironment.init();

            final KettlePartitionMain partMain = new KettlePartitionMain();
            if (partMain.run(args)) {
                exitCode = 0;
            }
            else {
                error("Partition FAILED");
                exitCode = 1;
            }
        }
        catch(final Throwable ex) {
            ex.printStackTrace();
            exitCode = 1;
        }
        finally {
            if (null == kettleHome) {
                FileUtils.deleteDirectory(kettleHomeDir, true);
            }
            System.exit(exitCode);
        }
    }

    private static String getKettleHome() {
        // The system property takes precedence over the environment variable; null is returned
        // when neither is set.
        String home = System.getProperty("KETTLE_HOME");
        if (null != home) {
            return home;
        }

        return System.getenv("KETTLE_HOME");
    }

    private static void info(final String message) {
        Logger.getRootLogger().info(message);
    }

    private static void error(final String message) {
        Logger.getRootLogger().error(message);
    }

    /**
     * Arguments are parsed before the logger is configured, because the logging options are
     * themselves arguments.
     */
    private boolean run(final String[] args) throws IOException, KettleException {
        setArgs(args);
        initializeLogger();

        return executeJob();
    }

    private boolean executeJob() throws IOException, KettleException {
        // A job list switches to parallel mode. The top-level arguments are then not validated as
        // a job of their own.
        if (null != _jobListFile) {
            return executeParallelJobs();
        }

        return executeSingleJob();
    }

    private boolean executeParallelJobs() throws IOException, KettleException {
        info("Parallel partitioning from file '" + _jobListFile + "'");

        try {
            readJobParams();

            final TransMeta transMeta = new TransMeta();
            transMeta.setName("Partition CSV Data (PARALLEL)");

            // Only these four per-job fields are cleared before each line is parsed. Flags such as
            // --append or --fix-file-names, and the delimiter, keep any value set on the command
            // line or on an earlier job line.
            for (final String[] jobArgs : _jobParams) {
                _dataFilePath = null;
                _partitionFilePath = null;
                _partitionColumn = null;
                _destFilePath = null;

                setArgs(jobArgs);
                validateArgs();

                // Every job appends its steps to the same transMeta, so all jobs run concurrently
                // when it executes once below.
                prepareJob(transMeta);
            }

            saveTransformation(transMeta);

            return executeTransformation(transMeta);
        }
        catch(final Exception ex) {
            throw ex;
        }
    }

    private void readJobParams() throws IOException {
        parseJobLines(FileUtils.readLines(new File(_jobListFile)));
    }

    /**
     * Each line is turned into an argument array by splitting on single spaces, and setArgs then
     * reads it exactly like command-line arguments.
     */
    private void parseJobLines(final List<String> lines) {
        _jobParams = new ArrayList<>();
        for (final String line : lines) {
            _jobParams.add(StringUtils.split(line, ' '));
        }
    }

    private boolean executeSingleJob() throws IOException, KettleException {
        validateArgs();

        try {
            final TransMeta transMeta = new TransMeta();
            transMeta.setName("Partition CSV Data");

            prepareJob(transMeta);
            saveTransformation(transMeta);

            return executeTransformation(transMeta);
        }
        catch(Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns true only when Kettle reports zero errors for the whole transformation.
     */
    private boolean executeTransformation(TransMeta transMeta) throws IOException, KettleException {
        final Result result = executeKettleJob(transMeta);

        info("Partitioning finished " +
                ((result.getNrErrors() == 0) ? "successfully" : "with " + result.getNrErrors() + " errors"));

        if (0 != result.getNrErrors()) {
            return false;
        }

        return true;
    }

    private void saveTransformation(TransMeta transMeta) throws IOException, KettleException {
        // Nothing is saved unless --kettle-output-dir was given. The file gets a generated name
        // with the "partition" prefix and ".ktr" suffix inside that directory.
        if (null != _kettleOutputPath) {
            final File outputDir = new File(_kettleOutputPath);

            if (null != outputDir && !outputDir.exists()) {
                outputDir.mkdirs();
            }

            writeKettleFile(transMeta, FileUtils.createTempFile("partition", ".ktr", outputDir).getAbsolutePath());
        }
    }

    private void prepareJob(TransMeta transMeta) throws IOException, KettleException {
        info("Preparing to partition '" + _dataFilePath + "'");

        // In the partition fields, every column but the last is a join key and the last holds the
        // partition id. In column mode both entries are the same column.
        final List<String> partitionFields = getPartitionFields();
        final List<String> dataFileHeader = FileUtils.readFileHeader(_dataFilePath, _delim);

        // validate partition fields are contained in the data file
        for (int i = 0; i < partitionFields.size() - 1; ++i) {
            if (!dataFileHeader.contains(partitionFields.get(i))) {
                throw new RuntimeException("column '" + partitionFields.get(i) +
                        "' in the partition file was not found in data file '" +
                        _dataFilePath + "'");
            }
        }

        // The destination path is split so the output step can take the extension separately. For
        // example, "out/%PARTITION_ID%/data.csv" gives a base of "out/%PARTITION_ID%/data" plus
        // its extension.
        String destFileExtension = FileUtils.getExtension(_destFilePath);
        String destFileNameBase = FileUtils.removeExtension(_destFilePath);

        buildDataPartitionJob(transMeta,
                _dataFilePath,
                _partitionFilePath,
                _delim,
                destFileNameBase,
                dataFileHeader,
                partitionFields,
                destFileExtension,
                _fixFileNames);

        if (_writeMissingFiles) {
            writeMissingPartitionFiles(destFileNameBase, dataFileHeader, destFileExtension);
        }
    }

    private List<String> getPartitionFields() throws IOException {
        List<String> partitionFields = null;
        // Column mode yields [col, col], so the same data column acts as both the sort key and the
        // partition id, and no partition file is read.
        if (StringUtils.isEmpty(_partitionColumn)) {
            partitionFields = FileUtils.readFileHeader(_partitionFilePath, _delim);
        }
        else {
            partitionFields = new ArrayList<>();
            partitionFields.add(_partitionColumn);
            partitionFields.add(_partitionColumn); // Partition name same as key name
        }

        // Only reachable in partition-file mode: a file with one column would leave no join key
        // alongside the id column.
        if (partitionFields.size() < 2) {
            throw new RuntimeException("partition file must have at least 2 " +
                    "columns");
        }

        return partitionFields;
    }

    private void usage() {
        System.out.println("usage: java  com.dorraro.batch.KettlePartitionMain --data-file original --dest-file dest_pattern");
        System.out.println("options:");
        System.out.println("  --partition-file file: csv file defining partitions");
        System.out.println("  --partition-column: name of column in data file with partition ids");
        System.out.println("  --delim delimiter: file delimiter character");
        System.out.println("  --fix-file-names: replace spaces with underscores in output files");
        System.out.println("  --append: append to existing partition files instead of overwriting");
        System.out.println("  --write-missing-files: create missing partition files containing just a header");
        System.out.println(" --logger-config file_path : path to log4j configuration file");
        System.out.println(" --disable-logging : disable all logging");
        System.out.println(" --kettle-output-dir path: specifies a directory that will contain any generated kettle files");
        System.out.println(" --help | -h | -? : print this message");
    }

    private void processArgs(final String[] args) {
        setArgs(args);
        validateArgs();
    }

    /**
     * Options that take a value pre-increment i to consume the value. If the option is the last
     * argument, it throws instead of reading past the end. Flags only ever set their field to
     * true. Any unknown token prints usage and throws.
     */
    private void setArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data-file")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--data-file option " +
                            "requires a file name");
                }
                _dataFilePath = args[i];
            }
            else if (args[i].equals("--partition-file")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--partition-file " +
                            "option requires a file name");
                }
                _partitionFilePath = args[i];
            }
            else if (args[i].equals("--partition-column")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--partition-column " +
                            "option requires a column name");
                }
                _partitionColumn = args[i];
            }
            else if (args[i].equals("--dest-file")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--dest-file option " +
                            "requires a file path");
                }
                _destFilePath = args[i];
            }
            else if (args[i].equals("--delim")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--delim option " +
                            "requires a value");
                }
                _delim = args[i];
            }
            else if (args[i].equals("--logger-config")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--logger-config option " +
                            "requires a config file path");
                }
                _loggerConfigFile = args[i];
            }
            else if (args[i].equals("--disable-logging")) {
                _loggingDisabled = true;
            }
            else if (args[i].equals("--job-list")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--job-list option " +
                            "requires a config file path");
                }

                _jobListFile = args[i];
            }
            else if (args[i].equals("--fix-file-names")) {
                _fixFileNames = true;
            }
            else if (args[i].equals("--write-missing-files")) {
                _writeMissingFiles = true;
            }
            else if (args[i].equals("--append")) {
                _append = true;
            }
            else if (args[i].equals("--kettle-output-dir")) {
                if (++i >= args.length) {
                    throw new IllegalArgumentException("--kettle-output-dir option requires a value");
                }
                _kettleOutputPath = args[i];
            }
            else if (args[i].equals("--help") || args[i].equals("-?") || args[i].equals("-h")) {
                usage();
                // Help exits immediately, before validation or any job runs.
                System.exit(0);
            }
            else {
                usage();
                throw new IllegalArgumentException("Unexpected argument '" +
                        args[i] + "'");
            }
        }
    }

    /**
     * Checks run in order and the first failure throws. Exactly one of --partition-column and
     * --partition-file must be set; the data file, and the partition and job-list files when
     * given, must exist.
     */
    private void validateArgs() {
        if (null == _dataFilePath) {
            throw new IllegalArgumentException("--data-file is required");
        }
        else if (!FileUtils.isExistingFile(_dataFilePath)) {
            throw new IllegalArgumentException("--data-file must be an " +
                    "existing file");
        }
        else if (null == _partitionColumn && null == _partitionFilePath) {
            throw new IllegalArgumentException("One of --partition-column or --partition-file is required");
        }
        else if (null != _partitionColumn && null != _partitionFilePath) {
            throw new IllegalArgumentException("Only one of --partition-column or --partition-file is allowed");
        }
        else if (null != _partitionFilePath && !FileUtils.isExistingFile(_partitionFilePath)) {
            throw new IllegalArgumentException("--partition-file must be an existing file");
        }
        else if (null == _destFilePath) {
            throw new IllegalArgumentException("--dest-file is required");
        }
        else if (null != _jobListFile && !FileUtils.isExistingFile(_jobListFile)) {
            throw new IllegalArgumentException("--job-list must be an existing file");
        }
    }

    /**
     * Disabling logging installs a NullAppender and ignores every other logging option. An
     * explicit config file must exist as a regular file. Otherwise batch_log4j.xml, then
     * log4j.xml, is looked for in the application config directory. With no file found, a console
     * configuration at INFO level is used.
     */
    private void initializeLogger() {
        if (_loggingDisabled) {
            BasicConfigurator.configure(new NullAppender());
            return;
        }

        if (null != _loggerConfigFile) {
            final File configFile = new File(_loggerConfigFile);
            if (!configFile.exists() || configFile.isDirectory()) {
                throw new IllegalArgumentException("logger config file '"
                        + _loggerConfigFile + "' does not exist");
            }
        }

        String loggerConfigFilePath = _loggerConfigFile;
        if (null == loggerConfigFilePath) {
            final File appConfigDir = findAppConfigDir();
            if (null != appConfigDir) {
                File configFile = new File(appConfigDir, "batch_log4j.xml");
                if (!configFile.exists() || configFile.isDirectory()) {
                    configFile = new File(appConfigDir, "log4j.xml");
                }
                if (configFile.exists() && !configFile.isDirectory()) {
                    loggerConfigFilePath = configFile.getAbsolutePath();
                }
            }
        }

        if (null == loggerConfigFilePath) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        else {
            // Points log4j 1.x at the chosen file through its standard configuration system
            // property, as a file URL.
            System.setProperty("log4j.configuration", "file:" + loggerConfigFilePath);
        }
    }

    private File findAppConfigDir() {
        // A fixed absolute deployment directory is tried first, then "config" relative to the
        // working directory. Null is returned when neither is a directory.
        File appConfigDir = new File("/data/lb_deployment/installed-app/config");
        if (!appConfigDir.exists()
                || !appConfigDir.isDirectory()) {
            appConfigDir = new File("config");
        }
        if (!appConfigDir.exists() || !appConfigDir.isDirectory()) {
            return null;
        }

        return appConfigDir;
    }

    public Result executeKettleJob(final TransMeta transMeta) throws
            KettleException {
        // Runs the transformation with no arguments and blocks until all steps finish, so the
        // returned Result holds the final error count.
        final Trans trans = new Trans(transMeta);
        trans.setLogLevel(LogLevel.MINIMAL);
        trans.execute(new String[]{});
        trans.waitUntilFinished();

        return trans.getResult();
    }

    /**
     * Builds this pipeline: read data, sort on the join keys, then either inner-join with the
     * sorted partition file or pass straight on, then compute the file name, then write. For a
     * partition file with header "region,store,part", the join keys are region and store, and part
     * is the id column.
     */
    public void buildDataPartitionJob(final TransMeta transMeta,
                               final String dataFilePath,
                               final String partitionFilePath,
                               final String delim,
                               final String destFileBase,
                               final List<String> dataFields,
                               final List<String> partitionFields,
                               final String destFileExtension,
                               boolean fixFileNames) throws IOException {
        // Each job lays its steps out from the origin, so steps of parallel jobs share canvas
        // positions.
        _nextX = 0;
        _nextY = 0;

        _instanceCount++;

        final List<String> partitionMergeFields = new ArrayList<String>();
        for (int i = 0; i < partitionFields.size() - 1; ++i) {
            partitionMergeFields.add(partitionFields.get(i));
        }

        final String partitionIdColumn =
                partitionFields.get(partitionFields.size() - 1);

        final StepMeta readDataFileStep = createReadCsvStep("Read Data File " +
                _instanceCount, dataFilePath, delim, dataFields);
        transMeta.addStep(readDataFileStep);

        // In column mode there are no join keys here, because partitionMergeFields omits the last
        // entry of [col, col]. The data sort then gets an empty field list.
        List<String> dataSortFields = new ArrayList<>();
        dataSortFields.addAll(partitionMergeFields);
        final StepMeta sortInputStep =
                createSortStep("Sort Data " + _instanceCount, dataSortFields);
        transMeta.addStep(sortInputStep);
        transMeta.addTransHop(new TransHopMeta(readDataFileStep, sortInputStep));

        // Decided by the instance field, not by the partitionFilePath parameter, so the mode
        // follows the most recently parsed job arguments.
        boolean partitionFromFile = StringUtils.isEmpty(_partitionColumn);
        StepMeta partitionInput = null;
        if (partitionFromFile) {
            final StepMeta readPartitionFileStep =
                    createReadCsvStep("Read Partition File " + _instanceCount,
                            partitionFilePath, delim, partitionFields);
            transMeta.addStep(readPartitionFileStep);

            List<String> partitionSortFields = new ArrayList<>();
            partitionSortFields.addAll(partitionMergeFields);
            final StepMeta sortPartitionStep =
                    createSortStep("Sort Partitions " + _instanceCount, partitionSortFields);
            transMeta.addStep(sortPartitionStep);
            transMeta.addTransHop(new TransHopMeta(readPartitionFileStep, sortPartitionStep));

            // Merge join requires both inputs sorted on the same keys, which is why both streams
            // pass through sort steps with identical key lists first.
            partitionInput =
                    createMergeStep("Merge Data With Partitions " + _instanceCount, partitionMergeFields, sortInputStep, sortPartitionStep);
            transMeta.addStep(partitionInput);
            transMeta.addTransHop(new TransHopMeta(sortInputStep, partitionInput));
            transMeta.addTransHop(new TransHopMeta(sortPartitionStep, partitionInput));
        }

        final StepMeta addPartitionFileNameStep =
                createGenPartitionFileNameStep("Create Partition File Name " + _instanceCount,
                        destFileBase, partitionIdColumn, fixFileNames);
        transMeta.addStep(addPartitionFileNameStep);
        // Without a partition file, rows flow from the data sort straight to file-name generation,
        // and the id is read from the data column itself.
        if (null != partitionInput) {
            transMeta.addTransHop(new TransHopMeta(partitionInput, addPartitionFileNameStep));
        }
        else {
            transMeta.addTransHop(new TransHopMeta(sortInputStep, addPartitionFileNameStep));
        }

        final StepMeta writeStep =
                createWritePartitionedDataStep("Write Partitioned Data " + _instanceCount,
                        dataFields, delim, destFileExtension);
        transMeta.addStep(writeStep);
        transMeta.addTransHop(new TransHopMeta(addPartitionFileNameStep, writeStep));
    }

    /**
     * Sorts ascending and case-sensitive on every given field. Kettle keeps up to 1,000,000 rows
     * in memory before spilling uncompressed temporary files with the "pdx_" prefix to the JVM
     * temp directory, which is given using Kettle's variable syntax. Duplicate rows are kept.
     */
    public StepMeta createSortStep(final String stepName, List<String> fieldNames) {
        final SortRowsMeta sortRowsMeta = new SortRowsMeta();
        final String sortRowsStepPlugin = PluginRegistry.getInstance()
                .getPluginId(StepPluginType.class, sortRowsMeta);

        sortRowsMeta.allocate(fieldNames.size());
        sortRowsMeta.setDirectory("%%java.io.tmpdir%%");
        sortRowsMeta.setPrefix("pdx_");
        sortRowsMeta.setSortSize("1000000");
        sortRowsMeta.setFreeMemoryLimit("");
        sortRowsMeta.setCompressFiles(false);
        sortRowsMeta.setCompressFilesVariable("");
        sortRowsMeta.setOnlyPassingUniqueRows(false);

        String[] fieldNamesArray = new String[fieldNames.size()];
        boolean[] ascending = new boolean[fieldNamesArray.length];
        boolean[] caseSensitive = new boolean[fieldNamesArray.length];
        for (int i = 0; i < fieldNames.size(); ++i) {
            fieldNamesArray[i] = fieldNames.get(i);
            ascending[i] = true;
            caseSensitive[i] = true;
        }

        sortRowsMeta.setFieldName(fieldNamesArray);
        sortRowsMeta.setAscending(ascending);
        sortRowsMeta.setCaseSensitive(caseSensitive);

        final StepMeta stepMeta = new StepMeta(sortRowsStepPlugin, stepName,
                sortRowsMeta);
        setKettleUiProperties(stepMeta);

        return stepMeta;
    }

    /**
     * Places steps left to right, 50 pixels apart, on a single row, so the saved .ktr opens
     * readably in the designer.
     */
    public void setKettleUiProperties(StepMeta step) {
        step.setDraw(true);
        step.setLocation(_nextX, _nextY);
        _nextX += 50;
    }

    public void writeKettleFile(final TransMeta transMeta,
                                final String targetFilePath)
            throws KettleException, IOException {
        final File targetFile = new File(targetFilePath);
        final File targetDir = targetFile.getParentFile();
        if (null != targetDir) {
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
        }

        // The serialized XML is the transformation as built so far, including every job added to
        // this TransMeta.
        final String transXml = transMeta.getXML();

        final FileWriter transFileWriter = new FileWriter(targetFilePath);
        transFileWriter.write(transXml);
        transFileWriter.close();

        info("Saved kettle script to " + targetFilePath);
    }

    /**
     * Reads every column as an untrimmed string with lazy conversion. The header row is skipped,
     * and the given names are assigned in order, so fieldNames must match the file's column order.
     */
    public StepMeta createReadCsvStep(final String stepName,
                                      final String filePath, final String delim,
                                      final List<String> fieldNames) {
        final CsvInputMeta fileInputMeta = new CsvInputMeta();
        final String csvStepPlugin = PluginRegistry.getInstance()
                .getPluginId(StepPluginType.class, fileInputMeta);

        fileInputMeta.allocate(fieldNames.size());
        fileInputMeta.setFilename(filePath);
        fileInputMeta.setFilenameField("");
        fileInputMeta.setRowNumField("");
        fileInputMeta.setIncludingFilename(false);
        fileInputMeta.setDelimiter(delim);
        fileInputMeta.setHeaderPresent(true);
        fileInputMeta.setBufferSize("50000");
        fileInputMeta.setLazyConversionActive(true);
        fileInputMeta.setAddResultFile(false);
        fileInputMeta.setRunningInParallel(false);
        fileInputMeta.setNewlinePossibleInFields(false);
        fileInputMeta.setEncoding("");

        final TextFileInputField[] inputFields = new TextFileInputField[fieldNames.size()];
        for (int i = 0; i < fieldNames.size(); ++i) {
            inputFields[i] = new TextFileInputField();
            inputFields[i].setName(fieldNames.get(i));
            inputFields[i].setType(ValueMetaInterface.TYPE_STRING);
            inputFields[i].setFormat("");
            inputFields[i].setLength(-1);
            inputFields[i].setPrecision(-1);
            inputFields[i].setCurrencySymbol("");
            inputFields[i].setDecimalSymbol("");
            inputFields[i].setTrimType(ValueMetaInterface.TRIM_TYPE_NONE);
        }

        fileInputMeta.setInputFields(inputFields);

        final StepMeta stepMeta = new StepMeta(csvStepPlugin, stepName,
                fileInputMeta);
        setKettleUiProperties(stepMeta);

        return stepMeta;
    }

    public StepMeta createWritePartitionedDataStep(final String stepName,
                                                   final List<String> dataFields, final String delim,
                                                   final String destFileExtension) {
        String fixedDestFileExtension = destFileExtension;
        // A leading dot is removed so the step receives the bare extension, for example ".csv"
        // becomes "csv".
        if (fixedDestFileExtension.startsWith(".")) {
            fixedDestFileExtension = fixedDestFileExtension.substring(1);
        }

        final TextFileOutputMeta fileOutputMeta = new TextFileOutputMeta();
        final String textFileOutputStepPlugin = PluginRegistry.getInstance()
                .getPluginId(StepPluginType.class, fileOutputMeta);

        // Only the data file's columns are listed, so the joined partition columns and the
        // generated filename field are not written to the output.
        final TextFileField[] outputFields = new TextFileField[dataFields.size()];

        for (int i = 0; i < dataFields.size(); ++i) {
            outputFields[i] = new TextFileField();
            outputFields[i].setName(dataFields.get(i));
            outputFields[i].setType(ValueMetaInterface.TYPE_STRING);
            outputFields[i].setFormat("");
            outputFields[i].setLength(-1);
            outputFields[i].setPrecision(-1);
            outputFields[i].setCurrencySymbol("");
            outputFields[i].setDecimalSymbol("");
            outputFields[i].setTrimType(ValueMetaInterface.TRIM_TYPE_NONE);
        }

        fileOutputMeta.allocate(dataFields.size());

        fileOutputMeta.setSeparator(delim);
        fileOutputMeta.setEnclosureForced(false);
        fileOutputMeta.setEnclosureFixDisabled(false);
        fileOutputMeta.setHeaderEnabled(true);
        fileOutputMeta.setFooterEnabled(false);
        fileOutputMeta.setFileFormat("UNIX");
        fileOutputMeta.setFileCompression("None");
        fileOutputMeta.setEncoding("");
        fileOutputMeta.setEndedLine("");
        // Each row's target file is read from its "filename" field, so one step writes all
        // partitions, and missing parent directories are created.
        fileOutputMeta.setFileNameInField(true);
        fileOutputMeta.setFileNameField("filename");
        fileOutputMeta.setCreateParentFolder(true);
        fileOutputMeta.setExtension(fixedDestFileExtension);
        fileOutputMeta.setOutputFields(outputFields);
        fileOutputMeta.setAddToResultFiles(false);
        fileOutputMeta.setNewline("\n"); // unix
        // Appending or overwriting follows --append as it stands when this job's step is built.
        fileOutputMeta.setFileAppended(_append);

        final StepMeta stepMeta = new StepMeta(textFileOutputStepPlugin, stepName,
                fileOutputMeta);
        setKettleUiProperties(stepMeta);

        return stepMeta;
    }

    public StepMeta createGenPartitionFileNameStep(final String stepName,
                                                   final String destFilePattern,
                                                   final String partitionIdColumn,
                                                   final boolean fixFileNames) {
        final ScriptValuesMetaMod scriptValuesMeta =
                new ScriptValuesMetaMod();
        final String scriptValuesStepPlugin =
                PluginRegistry.getInstance()
                        .getPluginId(StepPluginType.class,
                                scriptValuesMeta);

        scriptValuesMeta.setCompatible(false);
        scriptValuesMeta.setOptimizationLevel("9");

        // The id column name is spliced in as a script variable, so it must be usable as an
        // identifier. The destination base is placed inside a double-quoted string literal.
        // JavaScript's replace with a string pattern substitutes only the first occurrence of the
        // tag. Example with fixFileNames: id "North East" becomes part_dir "North_East", and the
        // filename becomes "out/North_East/data".
        String jsCode = "";
        if (fixFileNames) {
            jsCode = "var part_dir = " + partitionIdColumn + ".replace(new RegExp(' ', 'g'), '_');\n";
            jsCode += "var filename = \"" + destFilePattern +
                    "\".replace(\"" + PARTITION_TAG + "\", part_dir);";
        }
        else {
            jsCode = "var filename = \"" + destFilePattern +
                    "\".replace(\"" + PARTITION_TAG + "\", " +
                    partitionIdColumn + ");";
        }

        final ScriptValuesScript script =
                new ScriptValuesScript(
                        0,
                        "Script 1",
                        jsCode);

        scriptValuesMeta.setJSScripts(new ScriptValuesScript[]{script});

        // Declares the script's filename variable as a new string output field, added to each row
        // rather than replacing an existing one.
        scriptValuesMeta.setFieldname(new String[]{"filename"});
        scriptValuesMeta.setRename(new String[]{"filename"});
        scriptValuesMeta.setType(new int[]{ValueMetaInterface.TYPE_STRING});
        scriptValuesMeta.setLength(new int[]{-1});
        scriptValuesMeta.setPrecision(new int[]{-1});
        scriptValuesMeta.setReplace(new boolean[]{false});

        final StepMeta stepMeta =
                new StepMeta(scriptValuesStepPlugin, stepName,
                        scriptValuesMeta);
        setKettleUiProperties(stepMeta);

        return stepMeta;
    }

    public StepMeta createMergeStep(final String stepName,
                                    List<String> keyFields,
                                    StepMeta firstInput,
                                    StepMeta secondInput) {
        final MergeJoinMeta meta = new MergeJoinMeta();
        final String mergeStepPlugin = PluginRegistry.getInstance()
                .getPluginId(StepPluginType.class, meta);

        String[] keyFields1 = new String[keyFields.size()];
        String[] keyFields2 = new String[keyFields.size()];
        for (int i = 0; i < keyFields.size(); ++i) {
            keyFields1[i] = keyFields.get(i);
            keyFields2[i] = keyFields.get(i);
        }

        meta.allocate(keyFields1.length, keyFields2.length);

        // With an inner join, data rows whose keys are missing from the partition file are
        // dropped. A data row matching two partition rows is emitted twice, once per match.
        meta.setJoinType("INNER");
        meta.setKeyFields1(keyFields1);
        meta.setKeyFields2(keyFields2);

        // The info-step order tells the merge join which stream supplies keyFields1 and which
        // supplies keyFields2.
        meta.getStepIOMeta().setInfoSteps(new StepMeta[]{firstInput,
                secondInput});

        final StepMeta stepMeta =
                new StepMeta(mergeStepPlugin, stepName, meta);
        setKettleUiProperties(stepMeta);

        return stepMeta;
    }

    private void writeMissingPartitionFiles(String destFileNameBase,
                                            List<String> dataFileHeader,
                                            String destFileExtension)
            throws IOException {
        // Only partition-file mode knows the full set of partition ids; in column mode nothing is
        // created.
        if (StringUtils.isEmpty(_partitionFilePath)) {
            return;
        }

        // Each missing file receives just the data file's header, joined with the delimiter and
        // ending in a newline.
        final String header = StringUtils.concat(dataFileHeader, _delim) + "\n";

        CsvFileReader reader = null;
        FileWriter writer = null;

        try {
            // The reader uses only the first character of the delimiter.
            reader = new CsvFileReader(_partitionFilePath, _delim.charAt(0));
            final Set<String> createdFiles = new HashSet<String>();
            while (!reader.atEnd()) {
                String[] line = reader.nextLine();
                if (null == line) {
                    continue;
                }

                String partitionId = line[line.length - 1];
                // Deduplication uses the raw id, before any space replacement, so each distinct id
                // is handled at most once.
                if (createdFiles.contains(partitionId)) {
                    continue;
                }
                createdFiles.add(partitionId);

                if (_fixFileNames) {
                    partitionId = StringUtils.replaceAll(partitionId, " ", "_");
                }

                // Unlike the script, this replaces every occurrence of the tag and appends the
                // extension as given.
                final String destFilePath =
                        StringUtils.replaceAll(destFileNameBase,
                                PARTITION_TAG, partitionId) + destFileExtension;
                final File destFile = new File(destFilePath);
                // Existing files, whether from this run or from earlier ones, are left untouched;
                // only partitions with no file yet get a header-only file.
                if (destFile.exists()) {
                    continue;
                }

                final File destDir = destFile.getParentFile();
                if (null != destDir && !destDir.exists()) {
                    destDir.mkdirs();
                }

                writer = new FileWriter(destFile);
                writer.write(header);
                writer.close();
                // Cleared after a successful close so the finally block closes only a writer left
                // open by a failed write.
                writer = null;
            }
        }
        finally {
            if (null != reader) {
                try {
                    reader.close();
                }
                catch(final Exception e) {
                    // ignore
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                }
                catch(final Exception e) {
                    // ignore
                }
            }
        }
    }
}
