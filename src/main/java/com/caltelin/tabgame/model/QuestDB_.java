/*
 * Describes the QuestDB entity to ObjectBox: its name, entity id, class, id property, every
 * persisted property and the factory that makes its cursors. Each Property pairs a field name with
 * an ordinal and a property id. QuestDBCursor reads those ids to tag values in put, and the id
 * getter reads questId from an object. The enum and list properties also name their converter and
 * Java type, so the store knows they are kept as int and String columns. The interface methods
 * just return these static constants.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;
import com.caltelin.tabgame.enums.VotingType;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

public final class QuestDB_ implements EntityInfo<QuestDB> {

    public static final String __DB_NAME = "QuestDB";

    /**
     * The cursor tags every value it writes with the property ids declared below, under this
     * entity id.
     */
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "QuestDB";

    public static final Class<QuestDB> __ENTITY_CLASS = QuestDB.class;

    public static final CursorFactory<QuestDB> __CURSOR_FACTORY = new QuestDBCursor.Factory();
    @Internal
    static final QuestDBIdGetter __ID_GETTER = new QuestDBIdGetter();

    // Set before the properties below, which read it.
    public final static QuestDB_ __INSTANCE = new QuestDB_();

    /**
     * The first number is the position in __ALL_PROPERTIES (0 to 15) and the second is the
     * property id (1 to 16). The true flag marks questId as the id property.
     */
    public final static Property<QuestDB> questId = new Property<>(__INSTANCE, 0, 1, long.class, "questId", true, "questId");

    public final static Property<QuestDB> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");
    public final static Property<QuestDB> description = new Property<>(__INSTANCE, 2, 3, String.class, "description");
    public final static Property<QuestDB> task = new Property<>(__INSTANCE, 3, 4, String.class, "task");

    /**
     * Declared as int with QuestTypeConverter, which matches the cursor: it writes the converted
     * enum id rather than the enum itself.
     */
    public final static Property<QuestDB> lsgType = new Property<>(__INSTANCE, 4, 5, int.class, "lsgType", false, "lsgType", QuestType.QuestTypeConverter.class, QuestType.class);
    public final static Property<QuestDB> isVotable = new Property<>(__INSTANCE, 5, 6, Boolean.class, "isVotable");
    public final static Property<QuestDB> maxVotes = new Property<>(__INSTANCE, 6, 7, Integer.class, "maxVotes");
    public final static Property<QuestDB> exactVotes = new Property<>(__INSTANCE, 7, 8, Boolean.class, "exactVotes");

    public final static Property<QuestDB> votingType = new Property<>(__INSTANCE, 8, 9, int.class, "votingType", false, "votingType", VotingType.VotingTypeConverter.class, VotingType.class);
    /**
     * The four list properties are String columns, restored to ArrayList through
     * StringListConverter.
     */
    public final static Property<QuestDB> solutions = new Property<>(__INSTANCE, 9, 10, String.class, "solutions", false, "solutions", StringListConverter.class, ArrayList.class);
    public final static Property<QuestDB> solutionsCorrect = new Property<>(__INSTANCE, 10, 11, String.class, "solutionsCorrect", false, "solutionsCorrect", StringListConverter.class, ArrayList.class);
    public final static Property<QuestDB> descriptionPictures = new Property<>(__INSTANCE, 11, 12, String.class, "descriptionPictures", false, "descriptionPictures", StringListConverter.class, ArrayList.class);
    public final static Property<QuestDB> taskPictures = new Property<>(__INSTANCE, 12, 13, String.class, "taskPictures", false, "taskPictures", StringListConverter.class, ArrayList.class);
    public final static Property<QuestDB> afterAnswerRight = new Property<>(__INSTANCE, 13, 14, String.class, "afterAnswerRight");
    public final static Property<QuestDB> afterAnswerWrong = new Property<>(__INSTANCE, 14, 15, String.class, "afterAnswerWrong");
    public final static Property<QuestDB> arSolutionId = new Property<>(__INSTANCE, 15, 16, String.class, "arSolutionId");


    /**
     * The order matches the ordinal given to each Property, so index i holds the property created
     * with ordinal i.
     */
    public final static Property<QuestDB>[] __ALL_PROPERTIES = new Property[]{
        questId,
        name,
        description,
        task,
        lsgType,
        isVotable,
        maxVotes,
        exactVotes,
        votingType,
        solutions,
        solutionsCorrect,
        descriptionPictures,
        taskPictures,
        afterAnswerRight,
        afterAnswerWrong,
        arSolutionId
    };

    public final static Property<QuestDB> __ID_PROPERTY = questId;

    @Override
    public Class<QuestDB> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public CursorFactory<QuestDB> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<QuestDB> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * The cursor's getId delegates here; it reads the key through getQuestId, which boxes the long
     * field.
     */
    @Internal
    static final class QuestDBIdGetter implements IdGetter<QuestDB> {
        @Override
        public long getId(QuestDB object) {
            return object.getQuestId();
        }
    }
}
