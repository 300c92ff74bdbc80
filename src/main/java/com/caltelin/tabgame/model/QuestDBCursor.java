/*
 * Writes a QuestDB into an ObjectBox store by spreading its fields over three chained native
 * collect calls. For each field, put reads the getter, and a null value gets property id 0 so that
 * value is skipped. Enums go through their converters to ints, and the string lists go through
 * StringListConverter to strings. The first call carries flag 1, the middle one 0 and the last one
 * 2 together with the entity id. Only the last call returns the id, which put copies back onto the
 * entity. The Factory lets the store create this cursor for a transaction.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;
import com.caltelin.tabgame.enums.VotingType;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

public final class QuestDBCursor extends Cursor<QuestDB> {

    public QuestDBCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, QuestDB_.__INSTANCE, boxStore);
    }

    /**
     * Property ids are read once from QuestDB_ so put can pass them without a lookup on each call.
     */
    private static final QuestDB_.QuestDBIdGetter ID_GETTER = QuestDB_.__ID_GETTER;

    private static final int __ID_name = QuestDB_.name.id;
    private static final int __ID_description = QuestDB_.description.id;
    private static final int __ID_task = QuestDB_.task.id;
    private static final int __ID_lsgType = QuestDB_.lsgType.id;
    private static final int __ID_isVotable = QuestDB_.isVotable.id;
    private static final int __ID_maxVotes = QuestDB_.maxVotes.id;
    private static final int __ID_exactVotes = QuestDB_.exactVotes.id;
    private static final int __ID_votingType = QuestDB_.votingType.id;
    private static final int __ID_solutions = QuestDB_.solutions.id;
    private static final int __ID_solutionsCorrect = QuestDB_.solutionsCorrect.id;
    private static final int __ID_descriptionPictures = QuestDB_.descriptionPictures.id;
    private static final int __ID_taskPictures = QuestDB_.taskPictures.id;
    private static final int __ID_afterAnswerRight = QuestDB_.afterAnswerRight.id;
    private static final int __ID_afterAnswerWrong = QuestDB_.afterAnswerWrong.id;
    private static final int __ID_arSolutionId = QuestDB_.arSolutionId.id;

    /**
     * One converter instance per column, kept for the cursor's lifetime and reused on every put.
     */
    private final StringListConverter solutionsConverter = new StringListConverter();

    private final StringListConverter solutionsCorrectConverter = new StringListConverter();

    private final StringListConverter descriptionPicturesConverter = new StringListConverter();

    private final StringListConverter taskPicturesConverter = new StringListConverter();

    private final QuestType.QuestTypeConverter lsgTypeConverter = new QuestType.QuestTypeConverter();

    private final VotingType.VotingTypeConverter votingTypeConverter = new VotingType.VotingTypeConverter();

    @Override
    public final long getId(QuestDB entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The entity ID.
     */
    @Override
    public final long put(QuestDB entity) {
        // Pattern for every field: id 0 when the value is null, otherwise the property id. For
        // example, a null name sends (0, null) and no name is written.
        String name = entity.getName();
        int __id1 = name != null ? __ID_name : 0;
        String description = entity.getDescription();
        int __id2 = description != null ? __ID_description : 0;
        String task = entity.getTask();
        int __id3 = task != null ? __ID_task : 0;
        ArrayList<String> solutions = entity.getSolutions();
        int __id10 = solutions != null ? __ID_solutions : 0;
        // Converting only when the id is nonzero keeps a null list away from the converter.
        String solutionsStr = __id10 != 0 ? solutionsConverter.convertToDatabaseValue(solutions) : null;
        // First chunk with flag 1 and entity id 0: name, description, task and solutions.
        collect400000(this.cursor, 0, 1, __id1, name, __id2, description, __id3, task, __id10, solutionsStr);



        ArrayList<String> solutionsCorrect = entity.getSolutionsCorrect();
        int __id11 = solutionsCorrect != null ? __ID_solutionsCorrect : 0;
        String solutionsCorrectStr = __id11 != 0 ? solutionsCorrectConverter.convertToDatabaseValue(solutionsCorrect) : null;

        ArrayList<String> descriptionPictures = entity.getDescriptionPictures();
        int __id12 = descriptionPictures != null ? __ID_descriptionPictures : 0;
        String descriptionPicturesStr = __id12 != 0 ? descriptionPicturesConverter.convertToDatabaseValue(descriptionPictures) : null;

        ArrayList<String> taskPictures = entity.getTaskPictures();
        int __id13 = taskPictures != null ? __ID_taskPictures : 0;
        String taskPicturesStr = __id13 != 0 ? taskPicturesConverter.convertToDatabaseValue(taskPictures) : null;

        // getAfterAnswerRight maps null to "", so __id14 is always the real property id and an
        // empty string is stored instead of nothing.
        String afterAnswerRight = entity.getAfterAnswerRight();
        int __id14 = afterAnswerRight != null ? __ID_afterAnswerRight : 0;

        // Middle chunk with flag 0: the other three lists and afterAnswerRight.
        this.collect400000(this.cursor, 0, 0, __id11, solutionsCorrectStr, __id12, descriptionPicturesStr, __id13, taskPicturesStr, __id14, afterAnswerRight);



        // The same null-to-"" mapping means __id15 is always set too, while arSolutionId can still
        // be null and skipped.
        String afterAnswerWrong = entity.getAfterAnswerWrong();
        int __id15 = afterAnswerWrong != null ? __ID_afterAnswerWrong : 0;
        String arSolutionId = entity.getArSolutionId();
        int __id16 = arSolutionId != null ? __ID_arSolutionId : 0;

        QuestType lsgType = entity.getLsgType();
        int __id5 = lsgType != null ? __ID_lsgType : 0;

        Integer maxVotes = entity.getMaxVotes();
        int __id7 = maxVotes != null ? __ID_maxVotes : 0;

        VotingType votingType = entity.getVotingType();
        int __id9 = votingType != null ? __ID_votingType : 0;

        // Booleans are sent as ints. True gives 1, false gives 0 with the property id, and null
        // gives 0 with id 0, so nothing is stored.
        Boolean isVotable = entity.isVotable();
        int __id6 = isVotable != null ? __ID_isVotable : 0;
        Boolean exactVotes = entity.getExactVotes();
        int __id8 = exactVotes != null ? __ID_exactVotes : 0;

        // Last chunk with flag 2 carries the entity's current questId. The trailing (0, null) and
        // (0, 0) pairs fill slots this entity does not use. The returned id is copied back so the
        // object matches its stored row.
        long __assignedId = collect313311(this.cursor, entity.getQuestId(), 2, __id15, afterAnswerWrong, __id16, arSolutionId, 0, null, 0, null, __id5, __id5 != 0 ? lsgTypeConverter.convertToDatabaseValue(lsgType).intValue() : 0, __id7, __id7 != 0 ? maxVotes.intValue() : 0, __id9, __id9 != 0 ? votingTypeConverter.convertToDatabaseValue(votingType).intValue() : 0, __id6, __id6 != 0 && isVotable ? 1 : 0, __id8, __id8 != 0 && exactVotes ? 1 : 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.setQuestId(__assignedId);
        return __assignedId;
    }

    /**
     * Returns a new QuestDBCursor bound to the given transaction and native cursor handle;
     * QuestDB_ exposes one instance as its cursor factory.
     */
    @Internal
    static final class Factory implements CursorFactory<QuestDB> {
        @Override
        public Cursor<QuestDB> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new QuestDBCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
