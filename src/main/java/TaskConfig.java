/**
 * 任务配置加载器，读取 /option/task.txt 的任务列表和数量。
 * 结果保存在静态数组 tasks。
 */
public class TaskConfig {

    /** 任务列表，每项包含名称、状态值与是否主线。 */
    public static ChoiceOption[] tasks;
    /** 主线任务数量。 */
    public static int mainTaskCount;
    /** 支线任务数量。 */
    public static int sideTaskCount;

    /**
     * 读取 task.txt 的所有任务项并初始化 tasks 数组。
     * 解析字段：@task（名称）、@sw（状态值），@count，@maincount。
     */
    public static void load() {
        int taskItemBegin = 0;
        int taskItemEnd = 0;
        String content = GameScreen2.canvas.readText("/option/task.txt");
        // The cursor only moves forward, so @count must come before @maincount and both before the
        // first task. Each key is matched without its = sign, and its value runs from the next =
        // to the CRLF.
        taskItemBegin = content.indexOf("=", content.indexOf("@count", taskItemBegin));

        int taskCount = Integer.parseInt(content.substring(taskItemBegin + 1, taskItemEnd = content.indexOf("\r\n", taskItemBegin)));
        tasks = new ChoiceOption[taskCount];

        taskItemBegin = content.indexOf("=", content.indexOf("@maincount", taskItemBegin));
        taskItemEnd = content.indexOf("\r\n", taskItemBegin);
        mainTaskCount = Integer.parseInt(content.substring(taskItemBegin + 1, taskItemEnd));
        sideTaskCount = taskCount - mainTaskCount;

        // 前 mainTaskCount 项为主线任务
        boolean taskColor = true;
        // With count 10 and maincount 4, tasks 0 to 3 get visible true and 4 to 9 false, and
        // sideTaskCount becomes 6.
        for (int i = 0; i < taskCount; ++i) {
            if (mainTaskCount == i) {
                taskColor = false;
            }
            String taskName;
            // Each task takes its title from the next @task entry and its status from the next @sw
            // entry after it, both ending at |; every task starts with finished false.
            taskItemBegin = content.indexOf("=", content.indexOf("@task", taskItemBegin));
            taskName = content.substring(taskItemBegin + 1, taskItemEnd = content.indexOf("|", taskItemBegin));
            taskItemBegin = content.indexOf("=", content.indexOf("@sw", taskItemBegin));
            taskItemEnd = content.indexOf("|", taskItemBegin);
            int taskState = Integer.parseInt(content.substring(taskItemBegin + 1, taskItemEnd));
            tasks[i] = new ChoiceOption();
            tasks[i].index = i;
            tasks[i].visible = taskColor;
            tasks[i].finished = false;
            tasks[i].title = taskName;
            tasks[i].status = taskState;
        }
    }

    /**
     * 读取任务对应的剧情/简介文本 (taskintro{id}.txt)。
     *
     * @param index 任务序号
     * @return 简介文本
     */
    public static String readTaskIntro(int index) {
        // The index goes straight into the path, so index 3 reads /option/taskintro3.txt.
        String taskTxt = "/option/taskintro" + index + ".txt";
        return GameScreen2.canvas.readText(taskTxt);
    }
}
