package lanrotor.task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Клиентский контекст текущего открытого задания.
 *
 * <h2>Жизненный цикл</h2>
 * <ol>
 *   <li>Контекст устанавливается через set().</li>
 *   <li>Контекст сбрасывается через clear().</li>
 * </ol>
 *
 * <h2>Stepik-режим</h2>
 * Если testCases не пустой — весь код учащегося исполняется через exec()
 * на каждый тест независимо, stdin подставляется через io.StringIO,
 * stdout захватывается отдельно для каждого теста.
 */
@Environment(EnvType.CLIENT)
public class TaskContext {

    private static volatile TaskContext current = null;

    // ── Путь к таск-файлу под IDE ────────────────────────────────────────────
    public static volatile Path pendingOpenFile = null;

    // ── Захват вывода для Stepik-проверки ────────────────────────────────────
    /** Последний захваченный stdout-вывод (может быть null до первого запуска). */
    public static volatile String lastCapturedOutput = null;
    /** true — ожидаем вывод программы для Stepik-проверки */
    public static volatile boolean awaitingSubmit = false;

    public static void set(TaskContext ctx) {
        current = ctx;
        lastCapturedOutput = null;
        awaitingSubmit     = false;
    }

    public static void clear() {
        current            = null;
        pendingOpenFile    = null;
        lastCapturedOutput = null;
        awaitingSubmit     = false;
    }

    public static TaskContext get() { return current; }
    public static boolean isActive() { return current != null; }

    // ── Тестовый набор (Stepik) ───────────────────────────────────────────────

    /**
     * Одна тест-пара: stdin-данные и ожидаемый вывод,
     * а также режим сравнения (по умолчанию "trim") и допуск.
     */
    @Environment(EnvType.CLIENT)
    public record TestCase(String label, String stdin, String expected, String matchMode, String tolerance) {
        public TestCase {
            label     = label     != null ? label     : "";
            stdin     = stdin     != null ? stdin     : "";
            expected  = expected  != null ? expected  : "";
            matchMode = matchMode != null && !matchMode.isBlank() ? matchMode : "trim";
            tolerance = tolerance != null ? tolerance : "";
        }
    }

    // ── Путь к открытому таск-файлу (для точной идентификации вкладки) ────────
    private volatile Path taskFilePath = null;

    public void setTaskFilePath(Path p) { this.taskFilePath = p; }

    /** Путь к .task-файлу, которому принадлежит этот контекст. */
    public Path getTaskFilePath() { return taskFilePath; }

    /**
     * Возвращает true только если контекст принадлежит именно openedFile.
     * Если у контекста нет taskFilePath — возвращает false.
     */
    public static boolean isActiveForFile(Path openedFile) {
        TaskContext ctx = current;
        if (ctx == null || openedFile == null) return false;
        Path tfp = ctx.taskFilePath;
        if (tfp == null) return false;
        return tfp.toAbsolutePath().equals(openedFile.toAbsolutePath());
    }

    // ── Данные текущего задания ───────────────────────────────────────────────

    private final String       taskId;
    private final String       taskTitle;
    private final String       playerName;
    private final boolean      allowMinecraftAPI;
    private final String       serverHost;
    private final int          serverPort;
    /** stdin для одиночного теста (если testCases пуст) */
    private final String       stdinData;
    /** Stepik-тесты. Пустой список = одиночный режим с stdinData. */
    private final List<TestCase> testCases;

    // ── Конструкторы ─────────────────────────────────────────────────────────

    /**
     * Полный конструктор с Stepik-тестами.
     *
     * @param testCases список тест-пар; если не пуст, выполнение идёт в Stepik-режиме
     */
    public TaskContext(String taskId, String taskTitle, String playerName,
                       boolean allowMinecraftAPI, String serverHost, int serverPort,
                       String stdinData, List<TestCase> testCases) {
        this.taskId            = taskId;
        this.taskTitle         = taskTitle;
        this.playerName        = playerName;
        this.allowMinecraftAPI = allowMinecraftAPI;
        this.serverHost        = serverHost;
        this.serverPort        = serverPort;
        this.stdinData         = stdinData == null ? "" : stdinData;
        this.testCases         = (testCases != null && !testCases.isEmpty())
                                  ? List.copyOf(testCases) : List.of();
    }

    /** Без Stepik-тестов (одиночный режим). */
    public TaskContext(String taskId, String taskTitle, String playerName,
                       boolean allowMinecraftAPI, String serverHost, int serverPort,
                       String stdinData) {
        this(taskId, taskTitle, playerName, allowMinecraftAPI, serverHost, serverPort, stdinData, null);
    }

    // ── Геттеры ───────────────────────────────────────────────────────────────

    public String         getTaskId()            { return taskId; }
    public String         getTaskTitle()          { return taskTitle; }
    public String         getPlayerName()         { return playerName; }
    public boolean        isAllowMinecraftAPI()   { return allowMinecraftAPI; }
    public String         getServerHost()         { return serverHost; }
    public int            getServerPort()          { return serverPort; }
    public String         getStdinData()           { return stdinData; }
    public List<TestCase> getTestCases()           { return testCases; }
    public boolean        isMultiTest()            { return !testCases.isEmpty(); }

    // ── Построение _task_runner.py ────────────────────────────────────────────

    /**
     * Главная точка генерации wrapper-скрипта.
     * Включает код участника ВНУТРИ скрипта.
     *
     * @param studentCode текст файла текущей вкладки
     * @return полное содержимое _task_runner.py
     */
    public String buildWrapper(String studentCode) {
        if (isMultiTest()) {
            return buildMultiTestWrapper(studentCode);
        } else {
            return buildSingleTestWrapper(studentCode);
        }
    }

    // ── Одиночный режим (без Stepik) ─────────────────────────────────────────

    private String buildSingleTestWrapper(String studentCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("# -*- coding: utf-8 -*-\n");
        sb.append("# _task_runner.py — single-test\n");
        sb.append("import sys as _sys, io as _io, os as _os\n\n");

        // stdin
        if (!stdinData.isBlank()) {
            sb.append("_sys.stdin = _io.StringIO(").append(pyRepr(stdinData)).append(")\n\n");
        }

        // API-блокировка
        if (!allowMinecraftAPI) appendApiBlock(sb);

        // stdout захватываем, затем печатаем в консоль
        sb.append("_orig_out = _sys.stdout\n");
        sb.append("_buf = _io.StringIO()\n");
        sb.append("_sys.stdout = _buf\n\n");

        // код участника исполняется как написан (без отступа в теле try), в глобалах wrapper-а:
        // многострочные строки не меняются, пустой код тоже запускается. Компиляция идёт до try,
        // так что SyntaxError завершает запуск, как у обычного скрипта.
        sb.append("_err = None\n");
        sb.append("_src = ").append(pyRepr(studentCode)).append("\n");
        sb.append("_code = compile(_src, '<student>', 'exec')\n");
        sb.append("try:\n");
        sb.append("    exec(_code)\n");
        sb.append("except SystemExit:\n");
        sb.append("    pass\n");
        sb.append("except Exception as _ex:\n");
        sb.append("    import traceback as _tr\n");
        sb.append("    print(_tr.format_exc(), file=_buf)\n");
        sb.append("    _err = _ex\n\n");

        sb.append("_out = _buf.getvalue()\n");
        sb.append("_sys.stdout = _orig_out\n");
        sb.append("print(_out, end='')\n\n");

        // сохраняем output и маркер готовности
        sb.append("try:\n");
        sb.append("    _d = _os.path.dirname(_os.path.abspath(__file__))\n");
        sb.append("    with open(_os.path.join(_d, '.task_output.txt'), 'w', encoding='utf-8') as _f:\n");
        sb.append("        _f.write(_out)\n");
        sb.append("    with open(_os.path.join(_d, '.task_ready'), 'w', encoding='utf-8') as _f:\n");
        sb.append("        _f.write(").append(pyRepr(taskId)).append(")\n");
        sb.append("except Exception as _we:\n");
        sb.append("    print(f'[IDE] Ошибка сохранения: {_we}', file=_sys.stderr)\n");

        return sb.toString();
    }

    // ── Stepik-режим: прогон всех тестов в одном процессе ───────────────────

    /**
     * Код участника кодируется в base64 и передаётся внутри wrapper.
     *
     * Для каждого теста:
     *   1. Подставляем stdin через io.StringIO
     *   2. Захватываем stdout в io.StringIO
     *   3. exec(код_участника) — скрипт перезапускается для каждого теста:
     *      переменные в нём не переживают итерации
     *   4. Сохраняем захваченный stdout в список
     */
    private String buildMultiTestWrapper(String studentCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("# -*- coding: utf-8 -*-\n");
        sb.append("# _task_runner.py — multi-test (Stepik-режим)\n");
        sb.append("import sys as _sys, io as _io, os as _os, json as _json, base64 as _b64\n\n");

        // Кодируем студенческий код в base64 — безопасная передача без проблем с кавычками
        String encoded = Base64.getEncoder()
            .encodeToString(studentCode.getBytes(StandardCharsets.UTF_8));
        sb.append("_student_code = _b64.b64decode('").append(encoded).append("').decode('utf-8')\n\n");

        if (!allowMinecraftAPI) appendApiBlock(sb);

        // Список тест-кейсов: stdin → label
        sb.append("_test_cases = [\n");
        for (int i = 0; i < testCases.size(); i++) {
            TestCase tc = testCases.get(i);
            sb.append("    {'stdin': ").append(pyRepr(tc.stdin()))
              .append(", 'label': ").append(pyRepr(tc.label().isBlank() ? "Тест " + (i+1) : tc.label()))
              .append("},\n");
        }
        sb.append("]\n\n");

        sb.append("_orig_out = _sys.stdout\n");
        sb.append("_orig_in  = _sys.stdin\n");
        sb.append("_results  = []\n\n");

        sb.append("for _i, _tc in enumerate(_test_cases):\n");
        sb.append("    _buf = _io.StringIO()\n");
        sb.append("    _sys.stdin  = _io.StringIO(_tc['stdin'])\n");
        sb.append("    _sys.stdout = _buf\n");
        sb.append("    try:\n");
        // exec() компилирует и исполняет строку кода, как будто запущен полноценный скрипт.
        // Переменные внутри не переживают итерации.
        // __builtins__ передаём явно чтобы все стандартные функции (input, print, int …) работали.
        sb.append("        exec(\n");
        sb.append("            compile(_student_code, '<student>', 'exec'),\n");
        sb.append("            {'__builtins__': __builtins__, '__name__': '__main__'}\n");
        sb.append("        )\n");
        sb.append("    except SystemExit:\n");
        sb.append("        pass\n");
        sb.append("    except Exception as _ex:\n");
        sb.append("        import traceback as _tr\n");
        sb.append("        print(_tr.format_exc(), file=_buf)\n");
        sb.append("    _results.append(_buf.getvalue())\n\n");

        sb.append("_sys.stdout = _orig_out\n");
        sb.append("_sys.stdin  = _orig_in\n\n");

        // Печатаем все тест-кейсы в консоль
        sb.append("for _i, _r in enumerate(_results):\n");
        sb.append("    _label = _test_cases[_i]['label']\n");
        sb.append("    print(f'--- {_label} ---')\n");
        sb.append("    print(_r, end='')\n");
        sb.append("    if _r and not _r.endswith('\\n'): print()\n\n");

        // Сохраняем весь результат как JSON
        sb.append("try:\n");
        sb.append("    _d = _os.path.dirname(_os.path.abspath(__file__))\n");
        sb.append("    with open(_os.path.join(_d, '.task_output.txt'), 'w', encoding='utf-8') as _f:\n");
        sb.append("        _json.dump({'type': 'multi', 'results': _results}, _f, ensure_ascii=False)\n");
        sb.append("    with open(_os.path.join(_d, '.task_ready'), 'w', encoding='utf-8') as _f:\n");
        sb.append("        _f.write(").append(pyRepr(taskId)).append(")\n");
        sb.append("except Exception as _we:\n");
        sb.append("    print(f'[IDE] Ошибка сохранения: {_we}', file=_sys.stderr)\n");

        return sb.toString();
    }

    // ── API-блокировка ────────────────────────────────────────────────────────

    private static void appendApiBlock(StringBuilder sb) {
        sb.append("import builtins as _bi\n");
        sb.append("_ri = _bi.__import__\n");
        sb.append("def _safe_import(name, *a, **kw):\n");
        sb.append("    if name in ('lanrotor_api',) or 'lanrotor_api' in str(name):\n");
        sb.append("        raise ImportError(\n");
        sb.append("            '\\U0001F512 MinecraftAPI отключён в этом задании.\\n'\n");
        sb.append("            '   Используй только стандартный Python.'\n");
        sb.append("        )\n");
        sb.append("    return _ri(name, *a, **kw)\n");
        sb.append("_bi.__import__ = _safe_import\n\n");
    }

    // ── Вспомогательные методы ────────────────────────────────────────────────

    /**
     * Удаляет IDE-заголовок из экспортируемого файла.
     * Заголовок обрамлён двумя строками-разделителями ══...══.
     * Паттерн: [sep]\n[title]\n[sep]\n\n{код}
     * Ищем второй разделитель — конец его строки задаёт конец заголовка.
     */
    public static String stripHeader(String code) {
        final String SEP = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
        int first = code.indexOf(SEP);
        if (first < 0) return code;
        int second = code.indexOf(SEP, first + SEP.length());
        if (second < 0) return code;
        int nl = code.indexOf('\n', second + SEP.length());
        if (nl < 0) return code;
        String rest = code.substring(nl + 1);
        if (rest.startsWith("\n")) rest = rest.substring(1);
        return rest;
    }

    private static String pyRepr(String s) {
        return "'" + s
            .replace("\\", "\\\\")
            .replace("'",  "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            + "'";
    }
}
